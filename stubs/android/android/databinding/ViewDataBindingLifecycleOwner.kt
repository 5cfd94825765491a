// Stand-in for ViewDataBinding.lifecycleOwner (setLifecycleOwner/getLifecycleOwner arrived in the
// data binding 3.1 runtime; the served 1.3.1 lacks them), used by MvvmExtensionsKt. In 1.3.1
// generated bindings observe no LiveData, so there is nothing for the owner to gate: the owner is
// only kept for the binding and handed back by the getter.
@file:JvmName("ViewDataBindingLifecycleOwner")

package android.databinding

import android.arch.lifecycle.LifecycleOwner
import java.util.Collections
import java.util.WeakHashMap

private val owners: MutableMap<ViewDataBinding, LifecycleOwner> = Collections.synchronizedMap(WeakHashMap())

var ViewDataBinding.lifecycleOwner: LifecycleOwner?
    get() = owners[this]
    set(value) {
        if (value == null) owners.remove(this) else owners[this] = value
    }
