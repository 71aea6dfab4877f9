package ru.zallanix.fmp.doc.sample

import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPPush

/** [FMPPush.Builder.build] */
private fun pushCreate(fmp: FMP, firebaseToken: String) {
    fmp.push.token(firebaseToken).build()
}

/** [FMPPush.topics] [FMPPush.tokens] [FMPPush.submitToken] [FMPPush.revokeToken] [FMPPush.subscribe] [FMPPush.unsubscribe] */
private fun pushTopicsTokens(push: FMPPush) {
    // Получаем список топиков текущего пользователя и deviceID
    val topics: List<FMPPush.Topic> = push.topics.result // ["TempTopic"]
    // The device token list for the current user, for example ["deviceID"].
    val tokens: List<FMPPush.Token> = push.tokens.result // ["deviceID"]
    // submitToken registers the token given to push.token(...) when the object was built.
    val submitTokenSuccess: Boolean = push.submitToken().result
    val revokeTokenSuccess: Boolean = push.revokeToken().result

    // Only the listed topics are added; existing subscriptions stay as they are.
    val subscribeSuccess: Boolean = push.subscribe(listOf("topic")).result // дополнения в список подписок
    val unsubscribeSuccess: Boolean = push.unsubscribe(listOf("topic")).result // удаление из списка подписок
}

/** [FMPPush.sendToUser] [FMPPush.sendToTopic] */
private fun pushSend(push: FMPPush) {
    // Затем с другого устройства находим этого пользователя и отправим пуш
    val title = "Сообщение от пользователя test"
    // The payload is built by string interpolation, so quotes or backslashes in the text would
    // break the JSON.
    val message = "Тут лес вокруг!"

    // Отправляем второму пользователю
    push.sendToUser("template", "username",
        """{"title":"$title","body":"$message"}""")
    // Отправляем всем на топик
    push.sendToTopic("template", "topic",
        """{"title":"$title","body":"$message"}""")
}
