/*
 * Builds relative URL path strings for version one of the server's HTTP API, plus one unversioned
 * info path. Each function only inserts its arguments into a fixed template, with no encoding or
 * checks, and returns the string for the caller to use. fileDownload, fileUpload and fileDelete
 * return the same string, as do fileDirCreate and fileDirDelete, and transactionInfo and
 * transactionDelete.
 */
package ru.zallanix.fmp.model.api

private const val API = "/api"
/**
 * Resolves to "/api/v1"; every builder below except utilInfo starts with it.
 */
private const val APIv1 = "${API}/v1"

object V1 {
    /**
     * Example: fileDownload("m", "a/b.txt") gives "/api/v1/file/m/?file=a/b.txt", with the path
     * inserted as given.
     */
    fun fileDownload(mount: String, path: String) = "${APIv1}/file/$mount/?file=$path"
    fun fileListDirectory(mount: String, path: String, depth: Int) =
        "${APIv1}/directory/${mount}/?directory=${path}&depth=${depth}"
    fun fileUpload(mount: String, path: String) = "${APIv1}/file/$mount/?file=$path"
    fun fileDelete(mount: String, path: String) = "${APIv1}/file/$mount/?file=$path"
    fun fileMeta(mount: String, path: String) = "${APIv1}/file/$mount/meta/?file=$path"
    fun fileDirCreate(mount: String, path: String) = "${APIv1}/directory/$mount/?directory=$path"
    fun fileDirDelete(mount: String, path: String) = "${APIv1}/directory/$mount/?directory=$path"
    fun logPush() = "${APIv1}/logs/push/"
    fun logSchedule() = "${APIv1}/logs/schedule/"
    fun pushTokens() = "${APIv1}/push/tokens/"
    fun pushTokensAdd() = "${APIv1}/push/tokens/add/"
    fun pushTokensRemove() = "${APIv1}/push/tokens/remove/"
    fun pushTopics() = "${APIv1}/push/topics/"
    fun pushTopicsSubscribe() = "${APIv1}/push/topics/subscribe/"
    fun pushTopicsUnsubscribe() = "${APIv1}/push/topics/unsubscribe/"
    fun pushSendUser(template: String, user: String) = "${APIv1}/push/send/$template/user/$user/"
    fun pushSendTopic(template: String, topic: String) = "${APIv1}/push/send/$template/topic/$topic/"
    /**
     * Unlike most builders here, this path has no trailing slash.
     */
    fun resourceSchema() = "${APIv1}/schema"
    fun table(resource: String) = "${APIv1}/rpc/$resource/"
    /**
     * This path uses the plural segment "resources", while the two builders below use "resource".
     */
    fun transactionList(resource: String) = "${APIv1}/resources/$resource/transactions/"
    fun transactionInfo(resource: String, uuid: String) = "${APIv1}/resource/$resource/transactions/$uuid/"
    fun transactionDelete(resource: String, uuid: String) = "${APIv1}/resource/$resource/transactions/$uuid/"
    /**
     * Built on API rather than APIv1, giving "/api/info/".
     */
    fun utilInfo() = "${API}/info/"
    fun utilStatus() = "${APIv1}/status/"
    fun userAuth() = "${APIv1}/auth/jwt/obtain/"
    fun userChangePassword() = "${APIv1}/accounts/change_password/"
    fun userRefreshToken() = "${APIv1}/auth/jwt/refresh/"
    /**
     * No slash is added between resource and path: ("r", "/x") gives "/api/v1/web/r/x".
     */
    fun webRequest(resource: String, path: String) = "${APIv1}/web/$resource$path"

    object Error {
        const val RESOURCE_ETAG_OLD = 1013
        const val RESOURCE_ETAG_BAD = 1015
        const val FILE_ALREADY_EXISTS = 9006
    }
}
