package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestEvent
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.TaskValidator

import java.util.ArrayList
import java.util.Arrays

/**
 * Shows the validation dialogs for a task-list action and posts the action request for the tasks
 * that may be submitted.
 */
class TaskListActionAlertManager(private val context: Context) {

    private val taskService: TaskService

    init {
        this.taskService = TaskService()
    }

    /**
     * Affiche un message d'alert dialog en fonction de critères de validation des [TaskListItemViewModel]
     *
     * @param action                 L'action à exécuter sur les TaskListItemViewModel
     * @param taskValidationResult   un [TaskValidationResult] contenant les résultats de la validation des
     * [TaskListItemViewModel]
     * @param taskScreen             Type d'écran, utilisé pour construire le message de synchronisation Success
     */
    fun displayValidationAlertDialog(action: Action, taskValidationResult: TaskValidationResult,
                                     taskScreen: TaskScreen) {

        val validator = TaskValidator(context, InjectionCore.provideServiceTypeDataSource())
        val errorAlertContent = AlertManager.Content()
        val confirmationAlertContents = ArrayList<AlertManager.Content>()
        // This stays empty unless confirmation is needed, so the call to
        // showConfirmationAlertDialog does nothing.
        var tasksForMissingFieldsConfirmation: List<TaskListItemViewModel> = ArrayList()

        // si l'action exige une vérification, ou s'il y a des champs en erreur, des tâches à
        // confirmer ou des tâches en erreur...
        val canBePosted = (action.isMandatoryCheck
                || !taskValidationResult.formFieldsWithErrors
                .isEmpty() || taskValidationResult
                .hasTasksForMissingFieldsConfirmation()
                || taskValidationResult.hasTasksWithErrors())

        // ...on prépare le contenu de l'alert d'erreur....
        if (canBePosted) {
            // The error alert is built for tasks with errors only under a mandatory check. Tasks
            // not allowed to be submitted always trigger it.
            if ((taskValidationResult.hasTasksWithErrors() && action
                            .isMandatoryCheck)
                    || taskValidationResult.hasTasksNotAllowedToBeSubmitted()) {
                errorAlertContent.type = AlertManager.Type.Error
                errorAlertContent.message = validator
                        .buildErrorNotificationMessage(taskValidationResult)
            }

            // ...et le contenu de l'alert de confirmation, ainsi que la liste de tâches concernées
            // si l'alert de confirmation doit être affichée
            if (taskValidationResult
                            .hasTasksForMissingFieldsConfirmation()) {
                val confirmationAlertContent = AlertManager.Content()
                confirmationAlertContent.type = AlertManager.Type.Confirmation
                confirmationAlertContent.message = validator
                        .buildMissingFieldsConfirmationMessage(taskValidationResult)
                confirmationAlertContents.add(confirmationAlertContent)
                // These are the tasks only the confirmation dialog can submit. They are not in the
                // immediate list.
                tasksForMissingFieldsConfirmation = taskValidationResult
                        .tasksForMissingFieldsConfirmation
            }
        }

        // S'il y a un message d'erreur, on l'affiche
        showMessageAlertDialog(action, errorAlertContent)

        // S'il y a des tâches ayant des champs manquants (et qui n'ont pas encore donné lieu à
        // une confirmation), on les liste dans l'alert de confirmation pour que l'utilisateur
        // puisse les ajouter à la file de synchronisation
        showConfirmationAlertDialog(tasksForMissingFieldsConfirmation,
                confirmationAlertContents, action, taskScreen)

        // on exécute l'action seulement pour les tâches "POSTables" sans erreur
        val postableTasks = taskValidationResult
                .tasksToBeSubmittedImmediately
        // One call can reach executeAction up to three times: for the postable tasks, for the
        // tasks with errors, and for the confirmed tasks. Each call posts its own event and may
        // open its own offline dialog.
        if (!postableTasks.isEmpty()) {
            executeAction(postableTasks, action, taskScreen)
        }

        // on exécute également l'action pour les tâches qui contiennent des erreurs (affichent un
        // message d'erreur NON bloquant) mais dont le POST n'est pas mandatoryCheck.
        if (taskValidationResult.hasTasksWithErrors()
                && !action.isMandatoryCheck) {
            // Tasks with errors still run here when the action is not a mandatory check, so their
            // errors do not block it. With a mandatory check they are never executed and only feed
            // the error alert.
            executeAction(taskValidationResult.taskWithError, action,
                    taskScreen)
        }

    }

    /**
     * Affiche une alert dialog de confirmation en fonction du [Action.isMandatoryCheck] et de la
     * présence des [TaskListItemViewModel] prêtes.
     * Si la liste n'est pas vide et que l'action n'est pas [Action.isMandatoryCheck], l'action est
     * exécutée directement.
     *
     * @param tasks                      [TaskListItemViewModel]s à traiter
     * @param confirmationAlertContents  Contenu de l'alert de confirmation
     * @param action                     L'action à exécuter lorsque que l'alerte est confirmée
     * @param taskScreen                 Type d'écran, utilisé pour construire le message de synchronisation Success
     */
    fun showConfirmationAlertDialog(tasks: List<TaskListItemViewModel>,
                                    confirmationAlertContents: List<AlertManager.Content>, action: Action,
                                    taskScreen: TaskScreen) {

        // Only a mandatory-check action can open a confirmation dialog. Otherwise the tasks are
        // executed at once, with no prompt.
        if (!tasks.isEmpty() && action.isMandatoryCheck) {
            if (!TextUtils.isEmpty(action.confirmation)) {
                // on exécute l'action seulement si l'utilisateur clique sur le bouton "Ok"
                AlertManager
                        .showCustomConfirmationDialog(
                                context,
                                action.label!!,
                                confirmationAlertContents,
                                DialogInterface.OnClickListener { dialog, button ->
                                    when (button) {
                                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                                        // Only the positive button runs the action. Dismissing or
                                        // cancelling the dialog leaves the tasks unsubmitted.
                                        DialogInterface.BUTTON_POSITIVE -> executeAction(tasks, action, taskScreen)
                                        else -> {
                                        }
                                    }
                                })

            } else {
                // A mandatory-check action with no confirmation text runs the tasks directly.
                executeAction(tasks, action, taskScreen)
            }
        } else if (!tasks.isEmpty() && !action.isMandatoryCheck) {
            executeAction(tasks, action, taskScreen)
        }
        // si la liste est vide, on n'affiche pas d'alert de confirmation

    }

    /**
     * - Publie un événement [postTaskActionRequestEvent] pour demander l'exécution de l'[action].
     * - Si le réseau n'est pas disponible, affiche un message de succès dans une [AlertManager]
     * [dialog][AlertManager.showCustomMessageDialog]
     *
     * @param tasks      [TaskListItemViewModel]s à traiter
     * @param action     [Action] à exécuter
     * @param taskScreen [TaskScreen]
     */
    private fun executeAction(tasks: List<TaskListItemViewModel>, action: Action, taskScreen: TaskScreen) {

        // Every request from this class asks for a success message.
        postTaskActionRequestEvent(tasks, action, true)

        // The success dialog appears only when the network is unavailable, telling the user the
        // tasks were added to the pending sync queue.
        if (!HttpUtil.isNetworkAvailable()) {
            val successAlertContent = AlertManager.Content()
            successAlertContent.type = AlertManager.Type.Success
            successAlertContent.message = taskService.buildPendingSyncQueueSuccessMessage(tasks, taskScreen)

            showMessageAlertDialog(action, successAlertContent)
        }

    }

    /**
     * Affiche une alert dialog de message
     *
     * @param action              L'action dont le libellé sert de titre à l'alerte
     * @param alertMessageContent Message à afficher
     */
    private fun showMessageAlertDialog(action: Action, alertMessageContent: AlertManager.Content) {
        // A null or empty message shows no dialog and plays no sound. This is how a missing error
        // message is skipped.
        if (alertMessageContent.message != null && alertMessageContent.message!!.length > 0) {
            AlertManager
                    .showCustomMessageDialog(
                            context,
                            action.label!!,
                            Arrays.asList(alertMessageContent),
                            DialogInterface.OnClickListener { dialog, button -> dialog.dismiss() })
            // This sound plays for every dialog shown here, error dialogs included.
            AlertManager.playSuccessNotificationSound(context)
        }
    }

    /**
     * Post un [TaskActionRequestEvent] en préparant la liste des [TaskListItemViewModel]
     *
     * @param tasks                   Liste de [TaskListItemViewModel]s à publier dans l'événement associé à l'action
     * @param action                  L'action à exécuter
     * @param doDisplaySuccessMessage Si un message de succès doit être affiché
     */
    private fun postTaskActionRequestEvent(tasks: List<TaskListItemViewModel>, action: Action,
                                           doDisplaySuccessMessage: Boolean) {
        val readyTasks = ArrayList<TaskListItemViewModel>(tasks.size)
        for (task in tasks) {
            // This marks the caller's task objects valid before posting. The event gets a new list
            // holding the same objects.
            task.isValid = true
            readyTasks.add(task)
        }
        EventBusFactory.getInstance().eventBus.post(TaskActionRequestEvent(readyTasks, action, doDisplaySuccessMessage))
    }

}
