/*
 * Writes a downloaded config bundle into local storage and updates the sync bookkeeping. doSave
 * takes the bundle from the download step and fully replaces task screens, task statuses and web
 * views. It replaces service types and service groups only when they are present, and reconciles
 * templates by deleting stale and re-sent ones before saving the incoming set. It then stores
 * setup and password policy, records the bundle's last-modified date that
 * ConfigBundleDownloadRunnable sends on its next request, and sets the session's config-updated
 * flag. Each data-source call reports through its own callback, which here only logs, so no
 * failure stops the later steps.
 */
package com.cynovio.holmes.data.source.task

import com.cynovio.holmes.commons.async.SaveDbRunnable
import com.cynovio.holmes.commons.async.TaskSavedRunnableMethods
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.ConfigBundle
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.view.AuthSetup

class ConfigBundleSaveDbRunnable(private val taskScreenDataSource: TaskScreenDataSource,
                                 private val taskStatusDataSource: TaskStatusDataSource,
                                 private val serviceTypeDataSource: ServiceTypeDataSource,
                                 private val templateDataSource: TemplateDataSource,
                                 private val serviceGroupDataSource: ServiceGroupDataSource,
                                 private val settingsDataSource: SettingsDataSource,
                                 private val sessionValuesDataSource: SessionValuesDataSource,
                                 private val passwordPolicyDataSource: PasswordPolicyDataSource,
                                 private val webViewDataSource: WebViewDataSource) : SaveDbRunnable<ConfigBundle?>() {
    override var apiDownloadTask: TaskSavedRunnableMethods<ConfigBundle?>? = null
    private val TAG = ConfigBundleSaveDbRunnable::class.java.simpleName

    override fun doSave(results: ConfigBundle?) {
        val calculator = DurationCalculator().start()
        // A null bundle means there is nothing to apply. Nothing is written and the last-modified
        // date is left unchanged, so the next download sends the same date. The duration is not
        // logged on this path.
        if (results == null) {
            sessionValuesDataSource.isConfigUpdated = false
            Logger.i(TAG, "No updates on config bundle")
            return
        }
        // The list is passed without a null check, unlike service types and groups below. The
        // in-memory cache is flushed only on success, so a failed replace leaves the cache as it
        // was.
        taskScreenDataSource.replaceAll(results.taskScreens, object : LoadDataCallback<Void?> {
            override fun onSuccess(data: Void?) {
                Logger.i(TAG, "Successfully replaced task screens.")
                //Flush the in memory cache.
                taskScreenDataSource.clearCache()
            }

            /**
             * Error encountered while replacing task screens.
             *
             * @param e API store error exception.
             */
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing task screens.", e)
            }
        })
        taskStatusDataSource.replaceAll(results.taskStatuses, object : LoadDataCallback<Void?> {
            override fun onSuccess(data: Void?) {
                Logger.i(TAG, "Successfully replaced task statuses.")
            }

            /**
             * Error encountered while replacing task statuses.
             *
             * @param e API store error exception.
             */
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing task statuses.")
            }
        })
        webViewDataSource.replaceAll(results.webViews, object : LoadDataCallback<Void?> {
            override fun onSuccess(data: Void?) {
                Logger.i(TAG, "Successfully replaced web views.")
            }

            /**
             * Error encountered while replacing web views.
             *
             * @param e API store error exception.
             */
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while replacing web views.")
            }
        })
        // A null list skips the replace and keeps the stored service types, while an empty list
        // still goes to replaceAll.
        if (results.serviceTypes != null) {
            serviceTypeDataSource.replaceAll(results.serviceTypes, object : LoadDataCallback<Void?> {
                override fun onSuccess(data: Void?) {
                    Logger.i(TAG, "Successfully replaced service types.")
                }

                /**
                 * Error encountered while replacing service types.
                 *
                 * @param e API store error exception.
                 */
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error encountered while replacing service types.", e)
                }
            })
        }
        // Templates are reconciled only for a non-empty list, so a null or empty list leaves every
        // stored template in place. An empty list would otherwise mark every stored template as
        // stale in the check below.
        if (results.templates != null && results.templates.isNotEmpty()) {
            //Find all existing templates and remove those no longer available in Web.
            templateDataSource.findAll(object : LoadDataCallback<List<Template>> {
                // A null result from findAll deletes nothing.
                override fun onSuccess(data: List<Template>?) {
                    if (data != null) {
                        val deletableTemplates = ArrayList<Template>()
                        for (template in data) {
                            // Membership uses Template equality, not id. Example: with stored A, B
                            // and C and incoming B, C and D, only A is deleted here, and B and C
                            // are handled by the id pass below.
                            if (!results.templates.contains(template)) {
                                deletableTemplates.add(template)
                            }
                        }
                        if (deletableTemplates.isNotEmpty()) {
                            Logger.i(TAG, "Deleting templates no longer in Web.")
                            deleteTemplates(deletableTemplates)
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while finding templates.", e)
                }
            })

            //Find all templates with the same id as in the to-be-saved data set
            //And delete them for re-insertion.
            val templateIds = results.templates.map { obj -> obj.id }
            // Templates that share an id with incoming ones are deleted, then all incoming
            // templates are saved. If this lookup fails, the incoming templates themselves are
            // deleted and then saved.
            templateDataSource.findTemplates(templateIds, object : LoadDataCallback<List<Template>?> {
                override fun onSuccess(data: List<Template>?) {
                    // Continuing the example, the ids of B, C and D find stored B and C. Those two
                    // are deleted, then B, C and D are all saved, and D is new.
                    if (data != null && data.isNotEmpty()) {
                        Logger.d(TAG, "Deleting templates updated in Web. For re-insertion")
                        deleteTemplates(data)
                    }
                    val titles = results.templates.map { obj -> obj.title }
                    Logger.d(TAG, "Saving templates $titles")
                    saveTemplates(results.templates)
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error occurred while finding existing templates.", e)
                    deleteTemplates(results.templates)
                    saveTemplates(results.templates)
                }
            })
        }
        if (results.serviceGroups != null) {
            serviceGroupDataSource.replaceAll(results.serviceGroups, object : LoadDataCallback<Void?> {
                override fun onSuccess(data: Void?) {
                    Logger.i(TAG, "Successfully replaced service groups.")
                }

                /**
                 * Error encountered while replacing service groups.
                 *
                 * @param e API store error exception.
                 */
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error encountered while replacing service groups.", e)
                }
            })
        }
        // Setup is saved only when present, and its auth setup, if any, also goes to the password
        // policy source.
        val setup = results.setup
        if (setup != null) {
            settingsDataSource.save(setup)
        }
        val authSetup: AuthSetup? = setup?.authSetup
        if (authSetup != null) {
            passwordPolicyDataSource.save(authSetup)
        }
        // This is recorded even if a replace above failed. The download runnable sends this date
        // on its next request.
        settingsDataSource.setLastConfigModifiedDate(results.lastModified)
        // This stores the toString form of the same value for display.
        settingsDataSource.lastConfigModifiedDateUi = results.lastModified.toString()
        settingsDataSource.isUpdateAvailable = false
        // The flag is set true at the end whatever the callbacks reported; only the null path
        // above and the download runnable set it false.
        sessionValuesDataSource.isConfigUpdated = true
        Logger.i(TAG, "Config bundle save completed. ")
        Logger.d("PerformanceLogger", "$TAG Completed in: " + calculator.end().formattedTime)
    }

    /**
     * Saves the whole list in one call and only logs the outcome, so a failed save is not retried
     * and does not change the flags set in doSave.
     */
    private fun saveTemplates(templates: List<Template>) {
        templateDataSource.saveTemplates(templates, object : LoadDataCallback<Void?> {
            override fun onSuccess(data: Void?) {
                val titles = templates.map { obj -> obj.title }
                Logger.i(TAG, "Successfully saved templates $titles")
            }

            override fun onFailure(e: Exception) {
                val titles = templates.map { obj -> obj.title }
                Logger.e(TAG, "Error encountered while trying to delete template: $titles")
            }
        })
    }

    /**
     * Deletes the given templates in one call and only logs the outcome. It is used for stale
     * templates, for templates being re-inserted, and for the whole incoming list when the id
     * lookup fails.
     */
    private fun deleteTemplates(templates: List<Template>) {
        templateDataSource.deleteTemplates(templates, object : LoadDataCallback<Void?> {
            override fun onSuccess(data: Void?) {
                val titles = templates.map { obj -> obj.title }
                Logger.i(TAG, "Successfully deleted template $titles")
            }

            override fun onFailure(e: Exception) {
                val titles = templates.map { obj -> obj.title }
                Logger.e(TAG, "Error encountered while trying to delete template: $titles")
            }
        })
    }
}
