package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.BuildConfig;
import com.syrovia.plugin.helpers.PreferenceFromDBHelper;
import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;

import java.util.concurrent.ExecutorService;

/**
 * API for manage state(settings) plugin
 */

public class StateAPI extends HyperHiveAPIScope {

    private final DatabaseAPI databaseAPI;

    /**
     * The DatabaseAPI is kept so that every state and param operation runs through the same query
     * path, against whichever db file the caller names.
     */
    StateAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService
    , @NonNull DatabaseAPI databaseAPI) {
        super(state, kernel, applicationContext, util, executorService);
        this.databaseAPI = databaseAPI;
    }

    /**
     * Save state(settings) for save plugin to kernel database.
     * @return success or no
     */
    public boolean saveStateToDB (){
        // Uses the default db path from the shared state, so this overload and the path overload
        // write to the same table when no path is given.
        return saveStateToDB(state.getDbPathDefault());
    }

    /**
     * Save state(settings) for save plugin to kernel database.
     * @param dbPath path to db file store custom settings
     * @return success or no
     */
    public boolean saveStateToDB (String dbPath){
        // The preference table is created before every write, so a first save on a fresh db file
        // works. The status of this step is ignored and only the insert decides the result.
        String query = PreferenceFromDBHelper.createPreferenceTable();
        databaseAPI.query(dbPath, query, BaseStatus.class).execute();
        // The kernel state is read only after the table exists. What gets stored is this
        // serialized snapshot, not live settings.
        String state = getStateKernel();

        query = PreferenceFromDBHelper.insertState(state);
        BaseStatus baseStatus = databaseAPI.query(dbPath, query, BaseStatus.class).execute();
        return baseStatus.isOk();
    }

    /**
     * Save any string value in kernel database.
     * @param key key
     * @param value value string
     * @return success or no
     */
    public boolean saveParamToDB (String key, String value){
        // Same default path as saveStateToDB, so params and state share one preference table.
        return saveParamToDB(state.getDbPathDefault(), key, value);
    }

    /**
     * Save any string value in kernel database.
     * @param dbPath path to db file store custom settings
     * @param key key
     * @param value value string
     * @return success or no
     */
    public boolean saveParamToDB (String dbPath, String key, String value){
        // The table-creation step is repeated here so saving a single param does not depend on
        // saveStateToDB having run first.
        String query = PreferenceFromDBHelper.createPreferenceTable();
        databaseAPI.query(dbPath, query, BaseStatus.class).execute();

        query = PreferenceFromDBHelper.insertParam(key, value);
        BaseStatus baseStatus = databaseAPI.query(dbPath, query, BaseStatus.class).execute();
        return baseStatus.isOk();
    }

    /**
     * Get settings with key.
     * @param key
     * @return string value
     */
    public String getParamFromDB (String key){
        return getParamFromDB(state.getDbPathDefault(), key);
    }

    /**
     * Get settings with key.
     * @param dbPath path to db file store custom settings
     * @param key
     * @return string value
     */
    public String getParamFromDB (String dbPath, String key){
        // There is no create-table step on read. On a db that was never written, the query's
        // status decides the outcome, and null is returned unless it is ok.
        String query = PreferenceFromDBHelper.readParam(key);

        PreferenceFromDBHelper.PreferenceStatusRaw status = databaseAPI.query(dbPath, query, PreferenceFromDBHelper.PreferenceStatusRaw.class).execute();
        String value = null;
        // Each link of the result chain is checked, so a failed query, a missing result or zero
        // records gives null instead of an exception. Only the first record is used.
        if (status.isOk() && status.result != null && status.result.database != null && !status.result.database.records.isEmpty()){
            value = status.result.database.records.get(0).PREF_VALUE;
        }
        return value;
    }

    /**
     * Restore Settings from kernel database.
     * @return success or no
     */
    public boolean restoreStateFromDb (){
        return restoreStateFromDb(state.getDbPathDefault());
    }

    /**
     * Restore Settings from kernel database.
     * @param dbPath path to db file store custom settings
     * @return success or no
     */
    public boolean restoreStateFromDb (String dbPath){
        // Restore reads the single saved state row. It gives false rather than throwing when
        // nothing was saved yet.
        String query = PreferenceFromDBHelper.readState();

        PreferenceFromDBHelper.PreferenceStatusRaw status = databaseAPI.query(dbPath, query, PreferenceFromDBHelper.PreferenceStatusRaw.class).execute();
        String state;

        if (status.isOk() && status.result != null && status.result.database != null && !status.result.database.records.isEmpty() ){
            state = status.result.database.records.get(0).PREF_VALUE;
            // A null or empty stored value is never passed to the kernel. Restoring from an empty
            // row gives false and leaves the current kernel state as it is.
            if (state != null && !state.isEmpty()){
                boolean res = setStateKernel(status.result.database.records.get(0).PREF_VALUE);
                return res;
            }
        }
        return false;
    }

    protected String getStateKernel(){
        String state = kernel.v6State();
        return state;
    }

    protected boolean setStateKernel(String state){
        return kernel.v6SetState(state);
    }

    /**
     * Get versionCodeAPI from Hyperhive
     * @param verbose accuracy of versionCodeAPI
     * @return HH plugin versionCodeAPI
     */
    public String getVersionCoreAPI(int verbose){
        // Zero or a negative verbose falls back to 4. For example, getVersionCoreAPI(0) asks the
        // kernel for getCoreVersion(4).
        if (verbose < 1){
            verbose = 4;
        }
        String versionAPI = kernel.getCoreVersion(verbose);
        return versionAPI;
    }

    /**
     * Get version plugin
     * @return version plugin
     */
    public String getVersionPlugin(){
        return BuildConfig.VERSION_NAME;
    }

}
