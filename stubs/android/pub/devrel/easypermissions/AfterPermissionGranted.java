// Stand-in for EasyPermissions' (pub.devrel, pre-AndroidX) AfterPermissionGranted, used by
// TaskDetailActivity: a no-argument method carrying it is invoked by
// EasyPermissions.onRequestPermissionsResult once every permission of request code value is granted.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
