package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.syrovia.plugin.api.callparams.WebDavCallParams;
import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * API for WebDAV methods, like put, get, delete
 */

public class WebDavAPI extends HyperHiveAPIScope {

    /**
     * This field initializer runs before the constructor body. It uses the inherited state field,
     * which the super constructor has already set.
     */
    private  WebDavCallParams defaultParams = new WebDavCallParams(state);

    WebDavAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext,
              @NonNull Util util, @NonNull ExecutorService service) {
        super(state, kernel, applicationContext, util, service);
    }

    /**
     * Upload file into the storage
     * @param name Name of resulting resource on webdav server
     * @param collection Collection on webdav server to store file
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> put (@NonNull String name, @NonNull String collection) {
        return put(name, collection, null, BaseStatus.class);
    }

    /**
     * Upload file into the storage
     *
     * @param fileName      Name of resulting resource on webdav server
     * @param resource resource on webdav server to store file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> put (@NonNull String fileName, @NonNull String resource,
                                 WebDavCallParams webDavCallParams) {
        return put(fileName, resource, webDavCallParams, BaseStatus.class);
    }


    /**
     * Upload file into the storage
     *
     * @param fileName      Name of resulting resource on webdav server
     * @param resource resurce on webdav server to store file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with returnClass
     */
    @Deprecated
    public <T extends BaseStatus> Call<T> put (@NonNull final String fileName, @NonNull final String resource,
                                               final WebDavCallParams webDavCallParams, final Class<T> tClass) {
        // The upload runs only when the call executes. Its progress id comes from the call itself.
        return new HyperHiveCall<T>(kernel, service, state){

            @Override
            protected T result() {

                String res = putNow(fileName, resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, tClass);

            }
        };
    }

    @WorkerThread
    private String putNow (String fileName, String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        // Every *Now helper uses defaultParams when given null. Those defaults are shared by every
        // call on this instance.
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
    }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        // Put sends no data. A non-empty data string throws on the worker thread instead of
        // reaching the kernel.
        if (webDavCallParams.getData() != null && !webDavCallParams.getData().isEmpty()){
            throw new UnsupportedOperationException("Data parameter not supported for put method. Data parameter must be empty");
        }
        // Headers go to the kernel as JSON text. A null headers map is passed through toJson as it
        // is.
        return kernel.v6webdavPut(fileName, resource, util.toJson(headers), idProgressListener,
                retryCount, retryIntervalSec);
    }

    /**
     * Download file from storage with resource, name them fileName
     * @param fileName Name of file
     * @param resource Resource for getting file
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> get (@NonNull final String fileName, @NonNull final String resource) {
        return get(fileName, resource, null);
    }

    /**
     * Download file from storage with resource, name them fileName
     * @param fileName      Name of resulting resource on webdav server
     * @param resource resurce on webdav server to store file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> get (@NonNull String fileName, @NonNull String resource, final WebDavCallParams webDavCallParams) {
        return get(fileName, resource, webDavCallParams, BaseStatus.class);
    }

    /**
     * Download file from storage with resource, name them fileName
     * @param fileName      Name of resulting resource on webdav server
     * @param resource resurce on webdav server to store file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with returnClass
     */
    @Deprecated
    public  <T extends BaseStatus> Call<T> get (@NonNull final String fileName, @NonNull final String resource,
                                                final WebDavCallParams webDavCallParams, final Class<T> tClass) {

        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = getNow(fileName, resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, tClass);

            }
        };
    }

    @WorkerThread
    private String getNow (String fileName, String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();

        // Get, delete, mkColl, propFind, options and head all pass data, headers, retry count and
        // retry interval in the same order, taken from the same params.
        String res = kernel.v6webdavGet(fileName, resource, data, util.toJson(headers), idProgressListener,
                retryCount, retryIntervalSec);

        return res;
    }

    /**
     * Delete file from storage with resource
     * @param resource desired resource for file
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> delete(@NonNull final String resource) {
        return delete(resource, null);
    }

    /**
     * Delete file from storage with resource
     * @param resource desired/current resource for file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> delete(@NonNull final String resource, final WebDavCallParams webDavCallParams) {
        return delete(resource, webDavCallParams, BaseStatus.class);
    }

    /**
     * Delete file from storage with resource
     * @param resource desired/current resource for file
     * @param webDavCallParams      Params for WebDav call
     * @return call result with returnClass
     */
    @Deprecated
    public <T extends BaseStatus> Call<T> delete(@NonNull final String resource, final WebDavCallParams webDavCallParams, final Class<T> tClass) {

        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = deleteNow(resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, tClass);

            }
        };

    }

    @WorkerThread
    private String deleteNow (String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();

        String res = kernel.v6webdavDelete(resource, data, util.toJson(headers), idProgressListener,
                retryCount, retryIntervalSec);
        return res;
    }

    /**
     * Method use for make Collection
     * @param resource desired resource on webdav server
     * @return call result with BaseStatus
     */
    @Deprecated
    public Call<BaseStatus> mkColl(@NonNull final String resource) {
        return mkColl(resource, null, BaseStatus.class);
    }

    /**
     * Method use for make Collection
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @return call result with BaseStatus
     */
    @Deprecated
    public  Call<BaseStatus> mkColl(@NonNull final String resource, final WebDavCallParams webDavCallParams) {
        return mkColl(resource, webDavCallParams, BaseStatus.class);
    }

    /**
     * Method use for make Collection
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @return call result with BaseStatus
     */
    @Deprecated
    public <T extends BaseStatus> Call<T> mkColl(@NonNull final String resource, final WebDavCallParams webDavCallParams, final Class<T> tClass) {

        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = mkCollNow(resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, tClass);

            }
        };

    }

    @WorkerThread
    private String mkCollNow (String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();


        String res = kernel.v6webdavMkCol(resource, data, util.toJson(headers), idProgressListener,
                retryCount, retryIntervalSec);
        return res;
    }

    /**
     * Method use for get meta information about resource
     * @param resource desired resource on webdav server
     * @param returnClass desired return class. Inherit from BaseStatus
     * @return call result with returnClass
     */
    @Deprecated
    public <T extends BaseStatus> Call<T> propFind (@NonNull String resource, Class<T> returnClass) {
        return propFind(resource, null, returnClass);
    }

    /**
     * Method use for get meta information about resource
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @param returnClass desired return class. Inherit from BaseStatus
     * @return call result with returnClass
     */
    @Deprecated
    public  <T extends BaseStatus> Call<T> propFind (@NonNull final String resource, final WebDavCallParams webDavCallParams, final Class<T> returnClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = propFindNow(resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, returnClass);

            }
        };
    }

    /**
     * Method use for get meta information about resource
     * @param resource desired resource on webdav server
     * @return call result with String
     */
    @Deprecated
    public Call<String> propFind (@NonNull final String resource) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                // This overload gives the raw kernel string with no status parsing, and always
                // uses the default params.
                String res = propFindNow(resource, null, getIdProgressListener());
                return res;
            }
        };
    }

    @WorkerThread
    private String propFindNow (String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();


        String res = kernel.v6webdavPropFind(resource, data, util.toJson(headers),
                idProgressListener, retryCount, retryIntervalSec);
        return res;
    }

    /**
     * Method use for get options about resource
     * @param resource desired resource on webdav server
     * @param returnClass desired return class. Inherit from BaseStatus
     * @return call result with returnClass
     */
    @Deprecated
    public <T extends BaseStatus> Call<T> options (@NonNull String resource, Class<T> returnClass) {
        return options(resource, null, returnClass);
    }

    /**
     * Method use for get options about resource
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @param returnClass desired return class. Inherit from BaseStatus
     * @return call result with returnClass
     */
    @Deprecated
    public  <T extends BaseStatus> Call<T> options (@NonNull final String resource, final WebDavCallParams webDavCallParams, final Class<T> returnClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = optionsNow(resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, returnClass);

            }
        };
    }

    /**
     * Method use for get options about resource
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @return call result with String
     */
    @Deprecated
    public  Call<String> optionsResString (@NonNull final String resource, final WebDavCallParams webDavCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                // Like the parsed overload, but the raw reply is returned without being turned
                // into a status object.
                String res = optionsNow(resource, webDavCallParams, getIdProgressListener());
                return res;

            }
        };
    }

    @WorkerThread
    private String optionsNow (String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();


        String res = kernel.v6webdavOptions(resource, data, util.toJson(headers),
                idProgressListener, retryCount, retryIntervalSec);

        return res;
    }

    /**
     * Method use for get meta information about resource
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @return call result with String
     */
    @Deprecated
    public  Call<String> head (@NonNull final String resource, final WebDavCallParams webDavCallParams) {
        return new HyperHiveCall<String>(kernel, service, state) {
            @Override
            protected String result() {
                // Returns the raw kernel reply. The typed overload below parses the same reply
                // with getStatusFromJson.
                String res = headNow(resource, webDavCallParams, getIdProgressListener());
                return res;
            }
        };
    }

    /**
     * Method use for get meta information about resource
     * @param resource desired resource on webdav server
     * @param webDavCallParams      Params for WebDav call
     * @param returnClass desired return class. Inherit from BaseStatus
     * @return call result with returnClass
     */
    @Deprecated
    public  <T extends BaseStatus> Call<T> head (@NonNull final String resource, final WebDavCallParams webDavCallParams, final Class<T> returnClass) {
        return new HyperHiveCall<T>(kernel, service, state) {
            @Override
            protected T result() {
                String res = headNow(resource, webDavCallParams, getIdProgressListener());
                return util.getStatusFromJson(res, returnClass);

            }
        };
    }

    @WorkerThread
    private String headNow (String resource, WebDavCallParams webDavCallParams, long idProgressListener) {
        if (webDavCallParams == null){
            webDavCallParams = defaultParams;
        }
        int retryCount = webDavCallParams.getRetryCount();
        int retryIntervalSec = webDavCallParams.getRetryIntervalSec();
        Map<String, String> headers = webDavCallParams.getHeaders();
        String data = webDavCallParams.getData();


        String res = kernel.v6head(resource, data, util.toJson(headers),
                idProgressListener, retryCount, retryIntervalSec);

        return res;
    }


}
