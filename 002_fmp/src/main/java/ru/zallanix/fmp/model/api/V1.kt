package ru.zallanix.fmp.model.api

object V1 {
    private val api = "/api/v1"

    /**
     * Download, upload and delete share one URL; the HTTP method tells them apart.
     */
    fun fileDownload(mount : String, path : String)       		= "$api/file/$mount/?file=$path"
    /**
     * Listing, creating and deleting a directory share this URL; the HTTP method decides which
     * runs.
     */
    fun fileListDirectory(mount : String, path : String)        = "$api/directory/$mount/?directory=$path"
    fun fileUpload(mount : String, path : String)               = "$api/file/$mount/?file=$path"
    fun fileDelete(mount : String, path : String)               = "$api/file/$mount/?file=$path"
    fun fileMeta(mount : String, path : String)                 = "$api/file/$mount/meta/?file=$path"
    fun fileDirCreate(mount : String, path : String)            = "$api/directory/$mount/?directory=$path"
    fun fileDirDelete(mount : String, path : String)            = "$api/directory/$mount/?directory=$path"
    fun logPush()                                               = "$api/logs/push/"
    fun logSchedule()                                           = "$api/logs/schedule/"
    fun pushTokens()                                            = "$api/push/tokens/"
    fun pushTokensAdd()                                         = "$api/push/tokens/add/"
    fun pushTokensRemove()                                      = "$api/push/tokens/remove/"
    fun pushTopics()                                            = "$api/push/topics/"
    fun pushTopicsSubscribe()                                   = "$api/push/topics/subscribe/"
    fun pushTopicsUnsubscribe()                                 = "$api/push/topics/unsubscribe/"
    fun pushSendUser(template : String, user : String)          = "$api/push/send/$template/user/$user/"
    fun pushSendTopic(template : String, topic : String)        = "$api/push/send/$template/topic/$topic/"
    fun resourceSchema()                                        = "$api/schema"
    /**
     * Path is passed in as given, with no encoding, so a mount, path or resource holding '?', '&'
     * or '/' changes the request.
     */
    fun table(resource : String)                        		= "$api/rpc/$resource/"
    fun transactionList(resource : String)                      = "$api/resources/$resource/transactions/"
    /**
     * Uses "resource" in the singular, while transactionList uses "resources".
     */
    fun transactionInfo(resource : String, uuid : String)       = "$api/resource/$resource/transactions/$uuid/"
    fun transactionDelete(resource : String, uuid : String)     = "$api/resource/$resource/transactions/$uuid/"
    /**
     * Sits outside the versioned prefix, at /api/info/.
     */
    fun utilInfo()                                              = "/api/info/"
    fun utilStatus()                                            = "$api/status"
    fun userAuth()                                              = "$api/auth/jwt/obtain/"
    fun userChangePassword()                                    = "$api/accounts/change_password/"
    fun userRefreshToken()                                      = "$api/auth/jwt/refresh/"
    /**
     * The path is appended directly, so it should start with '/' and carry its own query string.
     */
    fun webRequest(resource : String, path : String)            = "$api/web/$resource${path}"

}
