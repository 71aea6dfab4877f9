/*
 * Wraps the kernel's push operations as deferred Call objects built with the kernel, the executor
 * service and the state. These cover subscribing to and unsubscribing from topics, adding,
 * removing and listing tokens, and listing topics. Each operation comes in two forms. One returns
 * the kernel's JSON string untouched. The other parses it through util.getStatusFromJson into
 * BaseStatus or a typed result. Topic and token lists are turned into JSON text with util.toJson
 * before they reach the kernel, and every native call receives the running call's
 * progress-listener id.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;
import com.syrovia.plugin.models.push.StatusResultTokens;
import com.syrovia.plugin.models.push.StatusResultTopics;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * API для получения PUSH
 */
public class PushAPI extends HyperHiveAPIScope {
    /**
     * Package-private, so instances are created by code in this package; it only hands the
     * dependencies to HyperHiveAPIScope.
     */
    PushAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService) {
        super(state, kernel, applicationContext, util, executorService);
    }

    /**
     * Подписывает пользователя на список топиков.
     *
     * @param topics -- список топиков
     * @return -- json-ответ в виде строки.
     */
    public Call<String> subscribeInRawString(@NonNull final List<String> topics) {
        // Creating the call does no work; the native subscribe request happens only when result()
        // is invoked.
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                // The topic list is serialized to JSON text first, because the kernel method
                // receives that text rather than the List.
                String res = (PushAPI.this.kernel.subscribeTopicsNative(
                        PushAPI.this.util.toJson(topics),
                        getIdProgressListener()
                ));
                // The answer is returned unparsed, so the caller reads the JSON itself and no
                // parsing step can fail here.
                return res;
            }

        };
    }


    /**
     * Подписывает пользователя на список топиков.
     *
     * @param topics -- список топиков
     * @return -- cтатус операции
     */
    public Call<BaseStatus> subscribe(@NonNull final List<String> topics) {
        return new HyperHiveCall<BaseStatus>(kernel, service, state) {

            @Override
            protected BaseStatus result() {
                String res = (PushAPI.this.kernel.subscribeTopicsNative(
                        PushAPI.this.util.toJson(topics),
                        getIdProgressListener()
                ));
                // Same native request as subscribeInRawString; only the answer is mapped onto
                // BaseStatus.
                return PushAPI.this.util.getStatusFromJson(res, BaseStatus.class);
            }

        };
    }

    /**
     * Отписывает пользователя от списка топиков.
     *
     * @param topics -- список топиков
     * @return -- json-ответ в виде строки.
     */
    public Call<String> unsubscribeInRawString(@NonNull final List<String> topics) {
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                // Same serialization as for subscribing, sent to the native unsubscribe entry
                // point instead.
                String res = (PushAPI.this.kernel.unsubscribeTopicsNative(
                        PushAPI.this.util.toJson(topics),
                        getIdProgressListener()
                ));
                return res;
            }

        };
    }


    /**
     * Отписывает пользователя от списка топиков.
     *
     * @param topics -- список топиков
     * @return -- cтатус операции
     */
    public Call<BaseStatus> unsubscribe(@NonNull final List<String> topics) {
        return new HyperHiveCall<BaseStatus>(kernel, service, state) {

            @Override
            protected BaseStatus result() {
                String res = (PushAPI.this.kernel.unsubscribeTopicsNative(
                        PushAPI.this.util.toJson(topics),
                        getIdProgressListener()
                ));
                // Mapped onto BaseStatus, the parsed counterpart of unsubscribeInRawString.
                return PushAPI.this.util.getStatusFromJson(res, BaseStatus.class);
            }

        };
    }

    /**
     * Регистрация на сервере у пользователя токена, через который он будет получать пуши.
     * @return -- cтатус операции
     */
    public Call<BaseStatus> addToken(@NonNull final String token) {
        return new HyperHiveCall<BaseStatus>(kernel, service, state) {

            @Override
            protected BaseStatus result() {
                // The single token goes to the kernel as is, without JSON encoding, unlike the
                // token list in removeTokens.
                String res = (PushAPI.this.kernel.pushNativeTokenAdd(
                        token,
                        getIdProgressListener()
                ));
                return PushAPI.this.util.getStatusFromJson(res, BaseStatus.class);
            }

        };
    }

    /**
     * Регистрация на сервере у пользователя токена, через который он будет получать пуши.
     * @return -- raw json мапка.
     */
    public Call<String> addTokenInRawString(@NonNull final String token) {
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                String res = (PushAPI.this.kernel.pushNativeTokenAdd(
                        token,
                        getIdProgressListener()
                ));
                // Same native call as addToken, returned without parsing.
                return res;
            }

        };
    }

    /**
     * Удаление токенов с сервера.
     * @return -- raw json мапка.
     */
    public Call<String> removeTokensInRawString(@NonNull final List<String> tokens) {
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                // The whole token list is sent in one native request, not one request per token.
                String res = (PushAPI.this.kernel.pushNativeTokensRemove(
                        PushAPI.this.util.toJson(tokens),
                        getIdProgressListener()
                ));
                return res;
            }

        };
    }

    /**
     * Удаление токенов с сервера.
     * @return -- статус операции
     */
    public Call<BaseStatus> removeTokens(@NonNull final List<String> tokens) {
        return new HyperHiveCall<BaseStatus>(kernel, service, state) {

            @Override
            protected BaseStatus result() {
                // Serialized in a separate step, which gives the same text as the inline form in
                // removeTokensInRawString.
                String tokensJson  = PushAPI.this.util.toJson(tokens);
                String res = (PushAPI.this.kernel.pushNativeTokensRemove(
                        tokensJson,
                        getIdProgressListener()
                ));
                return PushAPI.this.util.getStatusFromJson(res, BaseStatus.class);
            }

        };
    }

    /**
     * Получение списка токенов
     * @return -- cтатус операции
     */
    public Call<StatusResultTokens> getTokens() {
        return new HyperHiveCall<StatusResultTokens>(kernel, service, state) {

            @Override
            protected StatusResultTokens result() {
                // Listing needs no input besides the progress-listener id.
                String res = (PushAPI.this.kernel.pushNativeTokens(
                        getIdProgressListener()
                ));
                // Parsed into StatusResultTokens, the typed counterpart of getTokensInRawString.
                return PushAPI.this.util.getStatusFromJson(res, StatusResultTokens.class);
            }

        };
    }

    /**
     * Получение списка токенов
     * @return -- raw json мапка.
     */
    public Call<String> getTokensInRawString() {
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                String res = (PushAPI.this.kernel.pushNativeTokens(
                        getIdProgressListener()
                ));
                // Raw answer of the token listing, returned without parsing.
                return res;
            }

        };
    }

    /**
     * Получение списка топиков
     * @return -- cтатус операции
     */
    public Call<StatusResultTopics> getTopics() {
        return new HyperHiveCall<StatusResultTopics>(kernel, service, state) {

            @Override
            protected StatusResultTopics result() {
                // Like the token listing, this takes only the progress-listener id.
                String res = (PushAPI.this.kernel.pushNativeTopics(
                        getIdProgressListener()
                ));
                // Parsed into StatusResultTopics, the typed counterpart of getTopicsInRawString.
                return PushAPI.this.util.getStatusFromJson(res, StatusResultTopics.class);
            }

        };
    }

    /**
     * Получение списка топиков
     * @return -- raw json JsonArray.
     */
    public Call<String> getTopicsInRawString() {
        return new HyperHiveCall<String>(kernel, service, state) {

            @Override
            protected String result() {
                // Same native topic listing as getTopics, returned unparsed.
                String res = (PushAPI.this.kernel.pushNativeTopics(
                        getIdProgressListener()
                ));
                return res;
            }

        };
    }




}
