/*
 * Offers listing and deletion of stored transactions for a named resource as Call objects that do
 * nothing until run. When a call's result() runs, it invokes the kernel with the resource name,
 * the transaction id when deleting, and the call's progress-listener id. It then maps the returned
 * JSON string onto a BaseStatus subtype. The overloads without a class argument fix that type to
 * BaseStatus.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;

public class IdTransactionApi extends HyperHiveAPIScope {

    public IdTransactionApi(
            @NonNull HyperHiveState state,
            @NonNull Kernel kernel,
            @NonNull Context applicationContext,
            @NonNull Util util,
            @NonNull ExecutorService executorService) {
        super(state, kernel, applicationContext, util, executorService);
    }

    /**
     * Get all transactions from current DB.
     */
    public Call<BaseStatus> getAllTransaction(@NonNull final String resource) {
        return getAllTransaction(resource, BaseStatus.class);
    }


    public <T extends BaseStatus> Call<T> getAllTransaction(@NonNull final String resource, final Class<T> tClass) {
        // Building the call does not contact the kernel; the native listing runs only when
        // result() is invoked.
        return new HyperHiveCall<T>() {

            @Override
            protected T result() {
                // getIdProgressListener gives the id of this call's progress listener, so the
                // kernel can report progress for exactly this request.
                String res = getAllTransactionNow(
                        resource,
                        getIdProgressListener()
                );
                // The kernel's raw JSON is mapped onto the requested BaseStatus subtype through
                // util.
                return IdTransactionApi.this.util.getStatusFromJson(res, tClass);
            }

        };
    }

    private String getAllTransactionNow(final String resource, final long idProgressListener) {
        return kernel.getAllTransactions(
                resource,
                idProgressListener
        );

    }

    /**
     * Deletes one transaction from current DB
     */
    public Call<BaseStatus> deleteTransaction(@NonNull final String resource, @NonNull final String transactionId) {
        return deleteTransaction(resource, transactionId, BaseStatus.class);
    }

    public <T extends BaseStatus> Call<T> deleteTransaction(@NonNull final String resource, @NonNull final String transactionId, final Class<T> tClass) {
        // Deferred in the same way as the listing call; the kernel is reached only inside
        // result().
        return new HyperHiveCall<T>() {

            @Override
            protected T result() {
                String res = deleteTransactionNow(
                        resource,
                        transactionId,
                        getIdProgressListener()
                );
                // Parsed in the same way as the listing result, into the caller's chosen type.
                return IdTransactionApi.this.util.getStatusFromJson(res, tClass);
            }

        };
    }

    /**
     * Synchronous: it returns the kernel's JSON string directly, with no parsing.
     */
    private String deleteTransactionNow(final String resource, final String transactionId, final long idProgressListener) {
        return kernel.deleteTransaction(
                resource,
                transactionId,
                idProgressListener
        );
    }
}
