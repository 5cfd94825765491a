package com.cynovio.holmes.presentation.taskdetail

/**
 * Posted after a form's fields were saved. Has no fields or members.
 */
class FormSaveSuccessEvent
