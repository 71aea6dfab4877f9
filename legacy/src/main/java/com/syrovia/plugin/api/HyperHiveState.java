/*
 * Collects connection, project and storage settings through chainable setters and turns them into
 * a HyperHive through buildHyperHive. The constructor fixes the device id and the context.
 * setHostWithSchema recomputes the two derived URLs from whatever apiVersion, environmentSlug,
 * projectSlug and versionProject hold at that moment, so those values should be set first.
 * buildHyperHive fills in a database path under the app's databases folder when none was given. It
 * hands an optional Gson and certificate path to shared singletons and passes this object itself
 * to the new HyperHive. validateAll is a separate check that throws on the first missing required
 * value.
 */
package com.syrovia.plugin.api;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovia.plugin.helpers.GsonFabric;
import com.syrovia.plugin.kernel.KernelNative;

import java.io.File;

/**
 * Данный класс предназначен для быстрой сборки класса HyperHive через Builder
 */
public class HyperHiveState {

    /**
     * Stored with all trailing slashes removed by updateBaseUrls, so the derived URLs get exactly
     * one slash after the host.
     */
    private String hostWithSchema;

    private String apiVersion;

    private String environmentSlug;

    private String projectSlug;

    private String versionProject;

    /**
     * Taken from Settings.Secure.ANDROID_ID in the constructor and has no setter; validateAll
     * rejects it when that lookup gave null.
     */
    private String deviceId;

    private String dbPathDefault;

    /**
     * Has no setter in this class; buildHyperHive copies dbPathDefault into it while it is still
     * null.
     */
    private String serviceDbPath;

    private Context appContext;

    /**
     * Together with baseUrlV6 this is written only by updateBaseUrls, so both stay null until
     * setHostWithSchema has run.
     */
    private String logsUrl;

    private String baseUrlV6;

    /**
     * Stays at the Java default false unless setSslChecks is called.
     */
    private boolean sslChecks;

    private String pemPath;

    /**
     * Together with the interval below, read through the getters and passed to native sync calls
     * such as the log sync in LoggingAPI; the interval is in seconds.
     */
    private int defaultRetryCount = 10;

    private int defaultRetryIntervalSec = 10;

    private Handler handler;

    /**
     * When left null, buildHyperHive does not touch GsonFabric.
     */
    private Gson gsonForParcelPacker = null;

    public HyperHiveState(Context appContext) {
        // ANDROID_ID is read through the context's ContentResolver here, so appContext must be
        // non-null when constructing.
        this.deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.appContext = appContext;
    }

    @NonNull
    public String getBaseUrlV6() {
        return baseUrlV6;
    }

    @NonNull
    public String getLogsUrl() {
        return logsUrl;
    }

    @NonNull
    public String getHostWithSchema() {
        return hostWithSchema;
    }

    /**
     * Путь от HyperHive к файлу корневого сертификата.
     */
    public HyperHiveState setPemFilePath(String pemPath) {
        this.pemPath = pemPath;
        return this;
    }

    public String getPemFilePath() {
        return pemPath;
    }

    /**
     * @param hostWithSchema -- Http schema + host
     *                       <p>
     *                       Example: http://unpkg.com
     */

    public HyperHiveState setHostWithSchema(@NonNull String hostWithSchema) {
        this.hostWithSchema = hostWithSchema;
        // Recomputes logsUrl and baseUrlV6 immediately; later changes to apiVersion,
        // environmentSlug, projectSlug or versionProject do not reach logsUrl unless this setter
        // runs again.
        updateBaseUrls();
        return this;
    }

    @NonNull
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Версия API request для шаблона '/api/{apiVersion}/{project}/{version}/
     * <p>
     * Example: v1
     */
    public HyperHiveState setApiVersion(@NonNull VersionAPI apiVersion) {
        // Only the version string is kept, so getApiVersion returns text rather than the
        // VersionAPI object.
        this.apiVersion = apiVersion.version;
        return this;
    }

    @NonNull
    public String getEnvironmentSlug() {
        return environmentSlug;
    }

    /**
     * Environment, переданный в таком виде  develop, production, android, ios...
     */
    public HyperHiveState setEnvironmentSlug(@NonNull String environmentSlug) {
        this.environmentSlug = environmentSlug;
        return this;
    }

    @NonNull
    public String getProjectSlug() {
        return projectSlug;
    }

    /**
     * Хеш строка проекта, сгенерированная сервером SyroVia.
     */
    public HyperHiveState setProjectSlug(@NonNull String projectSlug) {
        this.projectSlug = projectSlug;
        return this;
    }

    @NonNull
    public String getVersionProject() {
        return versionProject;
    }

    /**
     * Версия приложения
     */
    public HyperHiveState setVersionProject(@NonNull String versionProject) {
        this.versionProject = versionProject;
        return this;
    }

    @NonNull
    public String getDeviceId() {
        return deviceId;
    }


    public String getDbPathDefault() {
        return dbPathDefault;
    }

    /**
     * Путь к БД по-умолчанию
     */
    public HyperHiveState setDbPathDefault(String dbPathDefault) {
        this.dbPathDefault = dbPathDefault;
        return this;
    }


    public boolean getSslChecks() {
        return sslChecks;
    }

    /**
     * Проверка на SSL-Сертификат
     **/
    public HyperHiveState setSslChecks(boolean sslChecks) {
        this.sslChecks = sslChecks;
        return this;
    }

    public int getDefaultRetryCount() {
        return defaultRetryCount;
    }

    /**
     * Количество повторных запросов по-умолчанию
     */
    public HyperHiveState setDefaultRetryCount(int defaultRetryCount) {
        this.defaultRetryCount = defaultRetryCount;
        return this;
    }

    public int getDefaultRetryIntervalSec() {
        return defaultRetryIntervalSec;
    }

    /**
     * Интервал повторной попытки по-умолчанию
     */
    public HyperHiveState setDefaultRetryIntervalSec(int defaultRetryIntervalSec) {
        this.defaultRetryIntervalSec = defaultRetryIntervalSec;
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Handler потока, в котором будет возвращаться результат запроса.
     * <p>
     * Example: Handler(Looper.getMainLooper());
     */
    public HyperHiveState setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public Gson getGsonForParcelPacker() {
        return gsonForParcelPacker;
    }

    /**
     * Позволяет задать кастомный Gson для парсинга pojo объектов в Parcelable.
     */
    public HyperHiveState setGsonForParcelPacker(Gson gsonForParcelPacker) {
        this.gsonForParcelPacker = gsonForParcelPacker;
        return this;
    }

    /**
     * Функция для быстрого создания HyperHive  по состоянию HyperHiveState
     */
    public HyperHive buildHyperHive() {
        // With no explicit path, the database file becomes the environment slug plus ".sqlite" in
        // the app's databases directory; for example, "develop" gives develop.sqlite.
        if (dbPathDefault == null) {
            setDefaultDbPath();
        }
        // By this point dbPathDefault is non-null, so the service database shares the main file
        // unless it was set otherwise.
        if (serviceDbPath == null) {
            serviceDbPath = dbPathDefault;
        }
        // A null Gson leaves GsonFabric with whatever parser it already had.
        if (gsonForParcelPacker != null) {
            GsonFabric.setGsonForParcelPacker(gsonForParcelPacker);
        }


        KernelNative kernel = KernelNative.INSTANCE;
        HyperHive hyperHive = new HyperHive(this, kernel, appContext);
        // The certificate path reaches the shared KernelNative instance only after the HyperHive
        // is constructed; a null or empty pemPath leaves the kernel's setting untouched.
        if (pemPath != null && !pemPath.isEmpty()) {
            kernel.caPemFilePath(pemPath);
        }

        return hyperHive;
    }


    /**
     * Создает папки на пути /data/data/{packageName}/databases
     */
    void checkAndCreateDBFolder() {
        // Called before any path in this folder is used, here and by LoggingAPI; mkdirs also
        // creates missing parent folders.
        String directory = "/data/data/" + appContext.getPackageName() + "/databases";
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private void setDefaultDbPath() {
        checkAndCreateDBFolder();
        // If environmentSlug is still null, string concatenation yields the name "null.sqlite".
        String dbName = environmentSlug + ".sqlite";
        this.dbPathDefault = appContext.getDatabasePath(dbName).getPath();
    }

    public void validateAll() {
        // Checks run in this order and stop at the first null, so one call reports only one
        // missing field; empty strings pass.
        if (hostWithSchema == null) throw new IllegalArgumentException("hostWithSchema required.");
        if (apiVersion == null) throw new IllegalArgumentException("apiVersion required.");
        if (environmentSlug == null)
            throw new IllegalArgumentException("environmentSlug required.");
        if (projectSlug == null) throw new IllegalArgumentException("projectSlug required.");
        if (versionProject == null) throw new IllegalArgumentException("versionProject required.");
        if (deviceId == null) throw new IllegalArgumentException("deviceId required.");

    }

    private void updateBaseUrls() {

        // Loops instead of stripping once, so "host//" and "host///" both become "host".
        while (hostWithSchema.endsWith("/")) {
            hostWithSchema = hostWithSchema.substring(0, hostWithSchema.length() - 1);
        }
        // Example: host "h", apiVersion "v1", environment "develop", project "p" and version "1.0"
        // give "h/api/v1/log/develop/p/1.0/"; any part still unset appears as "null".
        this.logsUrl = hostWithSchema + "/api/" + apiVersion + "/log/" + environmentSlug + "/" + projectSlug + "/" + versionProject + "/";
        this.baseUrlV6 = hostWithSchema + "/";
    }
}
