package ru.zallanix.fmp

/**
 * Holds compile-time build constants only: a version string and a message table keyed by code.
 */
object FMPBuildConfig {
    /**
     * Because this is a const, the compiler copies the value into every call site. Code compiled
     * against an older build keeps the old string until it is compiled again.
     */
    const val VERSION = "25.03.004"
    const val LOCALE: String = "{" +
        "\n\t\"E0001-address-required-help\": \"Укажите адрес сервера при инициализации в FMP.Builder.address().\\n" +
            "Для корректной работы указывайте адрес сервера полностью - с http:// или https://.\\n" +
            "Если нужна работа без сервера, можете использовать пробелы.\"," +
        "\n\t\"E0001-address-required-message\": \"Адрес сервера обязателен и не указан.\"," +
        "\n\t\"E0002-api-version-required-help\": \"Укажите версию API сервера при инициализации в FMP.Builder.api().\\n" +
            "Поддерживаемые версии доступны через enum FMP.API.\"," +
        "\n\t\"E0002-api-version-required-message\": \"Версия API сервера не указана или не поддерживается.\"," +
        "\n\t\"E0003-device-id-required-help\": \"Укажите идентификатор устройства при инициализации в FMP.Builder.deviceID().\\n" +
            "Он должен быть уникальным для каждого устройства.\\n" +
            "Для устройств с Google Apps можно использовать Android ID: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)\"," +
        "\n\t\"E0003-device-id-required-message\": \"Идентификатор устройства обязателен и не указан.\"," +
        "\n\t\"E0004-environment-required-help\": \"Укажите название среды на сервере при инициализации в FMP.Builder.environment().\\n" +
            "Дополнительная информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/environments_and_projects.htm\"," +
        "\n\t\"E0004-environment-required-message\": \"Название среды обязательно и не указано.\"," +
        "\n\t\"E0005-project-required-help\": \"Укажите название проекта на сервере при инициализации в FMP.Builder.project().\\n" +
            "Дополнительная информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/project.htm\"," +
        "\n\t\"E0005-project-required-message\": \"Название проекта обязательно и не указано.\"," +
        "\n\t\"E0006-storage-path-required-help\": \"Укажите полный путь на локальном устройстве для хранения данных фреймворка при инициализации в FMP.Builder.storage().\\n" +
            "По данному пути будут храниться все данные фреймворка и пользователей.\\n" +
            "Рекомендуется указать: context.filesDir.absolutePath\"," +
        "\n\t\"E0006-storage-path-required-message\": \"Путь к рабочей директории обязателен и не указан.\"," +
        "\n\t\"E0007-username-required-help\": \"Укажите имя пользователя при инициализации в FMP.Builder.username().\\n" +
            "Если нужен служебный (несуществующий) пользователь, можете использовать пробелы.\"," +
        "\n\t\"E0007-username-required-message\": \"Имя пользователя обязательно и не указано.\"," +
        "\n\t\"E0008-cert-help\": \"Обратитесь к администратору сервера по вопросу SSL Pinning.\"," +
        "\n\t\"E0008-cert-message\": \"Ошибка проверки сертификата сервера FMP.\"," +
        "\n\t\"E0009-web-resource-unspecified\": \"Ресурс не указан.\"," +
        "\n\t\"E0010-user-schema-read-error\": \"Ошибка чтения списка ресурсов.\"," +
        "\n\t\"E0011-database-attach-error\": \"%s : attach(databases = %s) : Не удалось объединить базы данных.\"," +
        "\n\t\"E0012-database-close-error\": \"%s : close() : Не удалось закрыть базу данных.\"," +
        "\n\t\"E0015-database-drop-error\": \"%s : drop() : Не удалось удалить базу данных.\"," +
        "\n\t\"E0016-database-open-error\": \"%s : open() : Не удалось открыть базу данных.\"," +
        "\n\t\"E0017-database-path-unspecified\": \"Путь к файлу базы данных не указан.\"," +
        "\n\t\"E0018-dir-meta-unsupported\": \"Метаданные директорий не поддерживаются.\"," +
        "\n\t\"E0019-file-dir-stream\": \"Невозможно указать input/output для директории.\"," +
        "\n\t\"E0020-file-io-help\": \"Убедитесь, что имеются права на запись по указанному пути " +
            "и на файловой системе достаточно свободного места для работы.\"," +
        "\n\t\"E0020-file-io-message\": \"Ошибка файлового ввода-вывода.\"," +
        "\n\t\"E0021-file-or-stream-only\": \"Единовременно возможно указать только local или input/output.\"," +
        "\n\t\"E0022-file-rename-error\": \"Не удалось переименовать файл назначения.\"," +
        "\n\t\"E0024-file-upload-error\": \"Ошибка выгрузки файлов.\"," +
        "\n\t\"E0025-http-url-unspecified\": \"URL не указан.\"," +
        "\n\t\"E0027-license-message\": \"Ошибка лицензии сервера FMP.\"," +
        "\n\t\"E0028-log-upload-time-error\": \"Не удалось получить время отправки логов.\"," +
        "\n\t\"E0030-network-io-help\": \"Убедитесь, что подключение к серверу достаточно стабильно " +
            "и никакой прокси-сервер не ограничивает сообщение.\\n" +
            "В случае нестабильного подключения увеличьте параметры retryCount и retryInterval при инициализации фрейморка.\"," +
        "\n\t\"E0030-network-io-message\": \"Ошибка сетевого ввода-вывода.\"," +
        "\n\t\"E0031-no-credentials-help\": \"Укажите пароль пользователя для аутентификации по учётным данным " +
            "в случае неуспешного использования токена.\"," +
        "\n\t\"E0031-no-credentials-message\": \"Пароль не указан и аутентификация по токену не удалась.\"," +
        "\n\t\"E0032-not-a-dir\": \"%s не указан как директория.\"," +
        "\n\t\"E0033-not-found-message\": \"Запрашиваемый объект не найден.\"," +
        "\n\t\"E0034-outdated-schema-help\": \"Загрузите схему заново через FMPUser.downloadSchema()\"," +
        "\n\t\"E0034-outdated-schema-message\": \"Схема данных ресурсов устарела.\"," +
        "\n\t\"E0035-policy-schedule-download-error\": \"fetch_policy_schedule не получен от сервера.\"," +
        "\n\t\"E0036-policy-schedule-error\": \"Не удалось получить время обновления политик.\"," +
        "\n\t\"E0037-resource-integrity-error\": \"Ошибка проверки целостности кэша ресурса %s\"," +
        "\n\t\"E0038-resource-meta-error\": \"Не удалось получить метаданные ресурса.\"," +
        "\n\t\"E0039-resource-name-unspecified\": \"Название ресурса не указано.\"," +
        "\n\t\"E0040-resource-schema-not-loaded\": \"Список ресурсов не загружен.\"," +
        "\n\t\"E0042-security-requirements-help\": \"Требования можно отключить методом " +
            "FMP.Builder.strictSecurityRequirements\"," +
        "\n\t\"E0042-security-requirements-message\": \"Ошибка проверки безопасности среды выполнения.\"," +
        "\n\t\"E0043-sql-help\": \"Проверьте правильность запроса: %s\\n" +
            "Обратите внимание, что в качестве реализации базы данных используется SQLite.\\n" +
            "Не все SQL методы универсальны и поддерживаются в SQLite.\\n" +
            "Подробнее в документации: https://www.sqlite.org/docs.html\"," +
        "\n\t\"E0043-sql-message\": \"Ошибка выполнения SQL запроса.\"," +
        "\n\t\"E0044-state-help\": \"Проверьте правильность введённых параметров.\"," +
        "\n\t\"E0045-storage-write-help\": \"Проверьте, что приложение имеет права на запись по указанному пути. Или укажите другой путь.\\n" +
            "Рекомендуется указать: context.filesDir.absolutePath .\"," +
        "\n\t\"E0045-storage-write-message\": \"Не удалось получить доступ на запись в указанном в FMP.Builder.storage() пути: %s\"," +
        "\n\t\"E0046-table-name-unspecified\": \"Название таблицы не указано.\"," +
        "\n\t\"E0047-table-resource-unspecified\": \"Ресурс таблицы не указан.\"," +
        "\n\t\"E0048-transaction-resource-unspecified\": \"Ресурс транзакции не указан.\"," +
        "\n\t\"E0049-unauthorized-help\": \"Проверьте правильность введённого пароля, а также конфигурацию FMP: адрес сервера, среду и проект.\"," +
        "\n\t\"E0049-unauthorized-message\": \"Пользователь не аутентифицирован.\"," +
        "\n\t\"E0050-unknown-help\": \"Просьба связаться с технической поддержкой:\\n%s\\n" +
            "Не забудьте приложить к письму весь лог ниже.\"," +
        "\n\t\"E0050-unknown-message\": \"Неизвестная ошибка.\"," +
        "\n\t\"E0051-unsupported-help\": \"Возможно, что функционал уже запланирован и указан в публичной дорожной карте.\\n" +
            "Небольшие изменения могут быть не указаны, но так или иначе будут реализованы.\\n" +
            "В случае, если имеется большая потребность в функционале, просьба связаться с технической поддержкой: %s.\"," +
        "\n\t\"E0052-user-disabled-help\": \"Проверьте статус пользователя в Вашей системе аутентификации.\"," +
        "\n\t\"E0052-user-disabled-message\": \"Пользователь заблокирован.\"," +
        "\n\t\"I0001-database-already-closed\": \"%s : close() : База данных уже закрыта.\"," +
        "\n\t\"I0002-database-already-open\": \"%s : open() : База данных уже открыта.\"," +
        "\n\t\"I0003-info-support\": \"Портал https://support.vendor.example/ (для зарегистрированных пользователей) " +
            "или почта mailto:support@vendor.example\"," +
        "\n\t\"I0004-init-complete\": \"FMP версии %s успешно инициализирован.\"," +
        "\n\t\"I0005-log-size-trimmed\": \"<ЗАПИСАНО 255/%s СИМВОЛОВ>\"," +
        "\n\t\"I0006-resource-delta-unused\": \"%s: " +
            "Кэшируемый ресурс без параметра delta. " +
            "Работа с ресурсом может быть значительно ускорена при передаче параметра delta(true)\"," +
        "\n\t\"W0001-encryption-disabled\": \"Шифрование отключено! Проверьте FMP.Builder.debugNoEncryption()\"," +
        "\n\t\"W0002-database-does-not-exists\": \"%s : drop() : База данных не существует.\"," +
        "\n\t\"W0003-file-does-not-exist\": \"%s : deleteLocal() : Файл не существует.\"," +
        "\n\t\"W0004-secure-random-error\": \"Не удалось получить безопасный SecureRandom. " +
            "Запретите использование небезопасного " +
            "через FMP.Builder.strictSecurityRequirements(true)\"" +
    "\n}\n"
}
