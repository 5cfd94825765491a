/*
 * ORMLite row for a task screen that keeps its list and array properties as JSON text columns.
 * Each such property returns its own field when set; otherwise it decodes its string column on
 * every read and does not cache the result. objectToString must run before saving so that set
 * values reach those columns. Flags such as isAssigned reduce to whether a decoded array is
 * non-empty, and the action lookups read the same decoded actions list.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskQueue
import com.google.common.reflect.TypeToken
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "taskScreen")
class TaskScreen {

    @DatabaseField(id = true)
    lateinit var id: String

    @DatabaseField
    var title: String? = null

    @DatabaseField
    var url: String? = null
    /**
     * Gson reads and writes this flag under the JSON key displayStandardFields, which is also its
     * column name.
     */
    @SerializedName("displayStandardFields")

    @DatabaseField(columnName = "displayStandardFields")
    var isDisplayStandardFields: Boolean = false
    var sequence: Int = 0
        private set

    @DatabaseField
    private var filtersString: String? = null

    // Falls back to the stored JSON when no list has been set
    var filters: List<String>? = null
        get() = if (field == null && filtersString != null) {
            GsonUtil.fromJsonList(filtersString)
        } else field

    @DatabaseField
    private var assignedString: String? = null


    @DatabaseField
    private var createdString: String? = null


    /**
     * A set value wins. With none set and assignedString holding a JSON array of two strings, each
     * read returns a fresh two-element array.
     */
    var assigned: Array<String>? = null
        get() = if (field == null && assignedString != null) {
            GsonUtil.toStringArray(assignedString)
        } else field


    var created: Array<String>? = null
        get() = if (field == null && createdString != null) {
            GsonUtil.toStringArray(createdString)
        } else field

    @DatabaseField
    private var actionString: String? = null


    var actions: List<Action>? = null
        get() = if (field == null && actionString != null) {

            // The TypeToken subclass keeps the List<Action> element type at runtime, so Gson
            // builds Action objects instead of generic maps.
            val actionTypeToken = object : TypeToken<List<Action>>() {

            }.type

            GsonUtil.getGson().fromJson<List<Action>>(actionString, actionTypeToken)
        } else field

    /**
     * True while the url is the pending-sync marker.
     */
    val isPending: Boolean
        get() = TASK_SCREEN_PENDING_SYNC == url

    /**
     * Unlike the other decoded properties, this one does not check queuesString first and hands it
     * to GsonUtil.fromJson whenever no array is set.
     */
    var queues: Array<TaskQueue>? = null
        get() = field ?: GsonUtil.fromJson(queuesString, Array<TaskQueue>::class.java)

    @DatabaseField
    private var queuesString: String? = null

    /**
     * True only when actions resolves to a list with no entries; a missing list gives false.
     */
    fun isReadyForSyncing(): Boolean {
        return actions != null && actions!!.isEmpty()
    }

    val isEdited: Boolean
        get() = edited != null && edited!!.isNotEmpty()

    // For editing a task Edit, Delete, Update
    @DatabaseField
    private var editedString: String? = null

    /**
     * Private, so it is filled only by decoding editedString; both isEdited and
     * isAllowedToEditTask read it.
     */
    private var edited: Array<String>? = null
        get() = if (field == null && editedString != null) {
            GsonUtil.toStringArray(editedString)
        } else field

    val isAssigned: Boolean
        get() = assigned != null && assigned!!.isNotEmpty()

    val isCreated: Boolean
        get() = created != null && created!!.isNotEmpty()

    @DatabaseField
    private var formEditedString: String? = null


    var formEdited: Array<String>? = null
        get() = if (field == null && formEditedString != null) {
            GsonUtil.toStringArray(formEditedString)
        } else field


    val isAllowedToEditForm: Boolean
        get() = formEdited != null && formEdited!!.isNotEmpty()

    val isAllowedToCreateTask: Boolean
        get() = created != null && created!!.isNotEmpty()


    val isAllowedToEditTask: Boolean
        get() = edited != null && edited!!.isNotEmpty()

    /**
     * For example, created with one entry gives 2, while an empty or missing created array gives
     * 1.
     */
    val taskType: Int
        get() = if (isAllowedToCreateTask) {
            2
        } else {
            1
        }

    /**
     * Each column is written only while it is still null, so once a string is stored, later
     * changes to the matching property are not written back here.
     */
    fun objectToString() {
        //Saving all object we have in JSON format
        if (actionString == null && actions != null)
            actionString = GsonUtil.getGson().toJson(actions, object :
                TypeToken<List<Action>>() {

            }.type)

        if (filtersString == null && filters != null) {
            filtersString = GsonUtil.toJson(filters)
        }
        if (assignedString == null && assigned != null) {
            assignedString = GsonUtil.toJson(assigned)
        }
        if (createdString == null && created != null) {
            createdString = GsonUtil.toJson(created)
        }
        if (queuesString == null && queues != null) {
            queuesString = GsonUtil.toJson(queues)
        }

        if (editedString == null && edited != null) {
            editedString = GsonUtil.toJson(edited)
        }
        if (formEditedString == null && formEdited != null) {
            formEditedString = GsonUtil.toJson(formEdited)
        }
    }

    /**
     * Returns the first action with the given label, or null.
     */
    fun getActionByLabel(actionLabel: String): Action? {
        // Needs actions to resolve to a list, since the !! throws when both the field and
        // actionString are null; the label must match exactly.
        for (action in actions!!) {
            if (action.label.equals(actionLabel)) {
                return action
            }
        }
        return null
    }

    fun getSupportedAction(currentTaskStatus: String?): List<Action> {
        val supportedActions = ArrayList<Action>()
        // A null status returns the empty list before actions is touched.
        if (currentTaskStatus == null) {
            return supportedActions
        }
        for (action in actions!!) {
            if (action.statusFilter!!.contains(currentTaskStatus)) {
                supportedActions.add(action)
            }
        }
        return supportedActions
    }

    /**
     * Only id decides equality and the hash, so screens with the same id match even when other
     * fields differ.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val taskScreen = o as TaskScreen

        return id == taskScreen.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        private val TASK_SCREEN_PENDING_SYNC = "mobile-pending-sync"
    }
}
