package com.syrovia.plugin.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syrovia.plugin.kernel.Kernel;
import com.syrovia.plugin.models.BaseStatus;
import com.syrovia.plugin.models.StatusRawDataMap;

import java.util.concurrent.ExecutorService;

/**
 * API для журналирования событий
 */
public class LoggingAPI extends HyperHiveAPIScope {

    /**
     * The values are powers of two (1, 2, 4), which suggests they are bit flags, yet
     * setLogOutputType passes only one at a time.
     */
    public enum Type {
        // если не нужно логировать никуда
        NONE(1),
        // записываем события в таблицу БД
        DATABASE(2),
        // выводим журнальные сообщения в logcat
        LOGCAT(4);

        private final int type;

        Type(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }


    private static final String TAG = LoggingAPI.class.getSimpleName();
    private String loggingBasePath;


    LoggingAPI(@NonNull HyperHiveState state, @NonNull Kernel kernel, @NonNull Context applicationContext, @NonNull Util util, @NonNull ExecutorService executorService) {
        super(state, kernel, applicationContext, util, executorService);
        // Creates the databases folder first so the default path for logging.db points into an
        // existing directory.
        state.checkAndCreateDBFolder();
        // This field is only the default; initLogging uses the baseName it is given, not this
        // path.
        this.loggingBasePath = context.getDatabasePath("logging.db").getPath();
    }


    /**
     * @param baseName -- Полный путь к базе данных C++ ядра, куда падают логи. По умолчанию база данных создается на  пути "/data/data/packageName/databases/logging.db"
     * <p>
     * <p>
     * <p>
     * Проверка наличия, создание и открытие БД
     */
    public Call<Boolean> initLogging(@NonNull final String baseName) {
        // Unlike the other calls here, this one is built with the explicit kernel, executor and
        // state constructor.
        return new HyperHiveCall<Boolean>(kernel, service, state) {

            @Override
            protected Boolean result() {
                return LoggingAPI.this.kernel.initLogging(baseName);
            }

        };
    }


    /**
     * logState -- включено или выключено логирование событий
     * -- активирует/деактивирует логирование
     */
    public void setLogEnabled(boolean state) {
        kernel.setLogEnabled(state);
    }

    /**
     * level - задается уровень событий, который мы согласны фиксировать в журнале событий
     *
     * @param logLevel c++ часть использует при логлировании значения enum Logger Severity Levels
     *                 =
     *                 Trace = 0
     *                 Debug = 1
     *                 Info = 2
     *                 Warning = 3
     *                 Error = 4
     *                 Fatal = 5
     */
    public void setLogLevel(int logLevel) {
        kernel.setLogLevel(logLevel);
    }

    public void logTrace(@NonNull String message) {
        kernel.logTrace(message);
    }


    public void logWarning(@NonNull String message) {
        kernel.logWarning(message);
    }


    public void logFatal(@NonNull String message) {
        kernel.logFatal(message);
    }

    /**
     * Путь к БД в которую будут записываться логи
     */
    public String getLoggingBasePath() {
        return loggingBasePath;
    }

    public void setLoggingBasePath(String loggingBasePath) {
        this.loggingBasePath = loggingBasePath;
    }

    /**
     * Синхронизация логов и передача логов на сервер
     */
    public Call<BaseStatus> sendLogs() {
        return new HyperHiveCall<BaseStatus>() {

            @Override
            protected BaseStatus result() {
                BaseStatus baseStatus = LoggingAPI.this.util.getBaseStatusFromJson(LoggingAPI.this.kernel.syncLogs(
                        true,
                        "",
                        LoggingAPI.this.state.getDefaultRetryCount(),
                        LoggingAPI.this.state.getDefaultRetryIntervalSec(),
                        getIdProgressListener()));
                return baseStatus;
            }

        };
    }

    /**
     * Получение расписания отправки логов
     */
    public Call<StatusRawDataMap<String>> getLogsSchedule() {
        return new HyperHiveCall<StatusRawDataMap<String>>() {

            @Override
            protected StatusRawDataMap<String> result() {
                String res = LoggingAPI.this.kernel.syncLogsSchedule(
                        "",
                        LoggingAPI.this.state.getDefaultRetryCount(),
                        LoggingAPI.this.state.getDefaultRetryIntervalSec(),
                        getIdProgressListener()
                );
                StatusRawDataMap<String> stringStatusRawDataMap = LoggingAPI.this.util.getStatusFromJson(res, StatusRawDataMap.class);
                return stringStatusRawDataMap;
            }

        };
    }

    public void setLogOutputType(Type type) {
        kernel.setLogOutputType(type.getType());
    }

}
