package com.cynovio.holmes.model.view

/**
 * Password policy, downloaded on its own and also carried as setup.authSetup in the config bundle.
 * Every value is 0 when absent.
 */
class AuthSetup {
    var passwordMinimumLength: Int = 0
        private set
    var passwordMaximumLength: Int = 0
        private set
    var passwordMinimumNumericCharacters: Int = 0
        private set
    var passwordMinimumLowerCase: Int = 0
        private set
    var passwordMinimumUpperCase: Int = 0
        private set
    var passwordMinimumSpecialCharacters: Int = 0
        private set
    var purgePasswordRetentionInDays: Int = 0
        private set
}
