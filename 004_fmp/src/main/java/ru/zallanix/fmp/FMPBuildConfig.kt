package ru.zallanix.fmp

/**
 * A single instance holding compile-time constants; being internal, it is visible only inside its
 * own module.
 */
internal object FMPBuildConfig {

    /**
     * Because this is a const val, its value is inlined at compile time wherever it is used, so
     * changing it takes effect only in recompiled code.
     */
    const val VERSION = "DEV-SNAPSHOT"

    const val LOCALE = """{
	"E0001-address-required-help": "Укажите адрес сервера при инициализации в FMP.Builder.address().\nДля корректной работы указывайте адрес сервера полностью - с http:// или https://.\nЕсли нужна работа без сервера, можете использовать пробелы.",
	"E0001-address-required-message": "Адрес сервера обязателен и не указан.",
	"E0002-api-version-required-help": "Укажите версию API сервера при инициализации в FMP.Builder.api().\nПоддерживаемые версии доступны через enum FMP.API.",
	"E0002-api-version-required-message": "Версия API сервера не указана или не поддерживается.",
	"E0003-device-id-required-help": "Укажите идентификатор устройства при инициализации в FMP.Builder.deviceID().\nОн должен быть уникальным для каждого устройства.\nДля устройств с Google Apps можно использовать Android ID: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)",
	"E0003-device-id-required-message": "Идентификатор устройства обязателен и не указан.",
	"E0004-environment-required-help": "Укажите название среды на сервере при инициализации в FMP.Builder.environment().\nДополнительная информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/environments_and_projects.htm",
	"E0004-environment-required-message": "Название среды обязательно и не указано.",
	"E0005-project-required-help": "Укажите название проекта на сервере при инициализации в FMP.Builder.project().\nДополнительная информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/project.htm",
	"E0005-project-required-message": "Название проекта обязательно и не указано.",
	"E0006-storage-path-required-help": "Укажите полный путь на локальном устройстве для хранения данных фреймворка при инициализации в FMP.Builder.storage().\nПо данному пути будут храниться все данные фреймворка и пользователей.\nРекомендуется указать: context.filesDir.absolutePath",
	"E0006-storage-path-required-message": "Путь к рабочей директории обязателен и не указан.",
	"E0007-username-required-help": "Укажите имя пользователя при инициализации в FMP.Builder.username().\nЕсли нужен служебный (несуществующий) пользователь, можете использовать пробелы.",
	"E0007-username-required-message": "Имя пользователя обязательно и не указано.",
	"E0008-cert-help": "Обратитесь к администратору сервера по вопросу SSL Pinning.",
	"E0008-cert-message": "Ошибка проверки сертификата сервера FMP.",
	"E0009-web-resource-unspecified": "Ресурс не указан.",
	"E0010-user-schema-read-error": "Ошибка чтения списка ресурсов.",
	"E0011-database-attach-error": "%s : attach(databases = %s) : Не удалось объединить базы данных.",
	"E0012-database-close-error": "%s : close() : Не удалось закрыть базу данных.",
	"E0015-database-drop-error": "%s : drop() : Не удалось удалить базу данных.",
	"E0016-database-open-error": "%s : open() : Не удалось открыть базу данных.",
	"E0017-database-path-unspecified": "Путь к файлу базы данных не указан.",
	"E0018-dir-meta-unsupported": "Метаданные директорий не поддерживаются.",
	"E0019-file-dir-stream": "Невозможно указать input/output для директории.",
	"E0020-file-io-help": "Убедитесь, что имеются права на запись по указанному пути и на файловой системе достаточно свободного места для работы.",
	"E0020-file-io-message": "Ошибка файлового ввода-вывода.",
	"E0021-file-or-stream-only": "Единовременно возможно указать только local или input/output.",
	"E0022-file-rename-error": "Не удалось переименовать файл назначения.",
	"E0024-file-upload-error": "Ошибка выгрузки файлов.",
	"E0025-http-url-unspecified": "URL не указан.",
	"E0027-license-message": "Ошибка лицензии сервера FMP.",
	"E0028-log-upload-time-error": "Не удалось получить время отправки логов.",
	"E0030-network-io-help": "Убедитесь, что подключение к серверу достаточно стабильно и никакой прокси-сервер не ограничивает сообщение.\nВ случае нестабильного подключения увеличьте параметры retryCount и retryInterval при инициализации фрейморка.",
	"E0030-network-io-message": "Ошибка сетевого ввода-вывода.",
	"E0031-no-credentials-help": "Укажите пароль пользователя для аутентификации по учётным данным в случае неуспешного использования токена.",
	"E0031-no-credentials-message": "Пароль не указан и аутентификация по токену не удалась.",
	"E0032-not-a-dir": "%s не указан как директория.",
	"E0033-not-found-message": "Запрашиваемый объект не найден.",
	"E0034-outdated-schema-help": "Загрузите схему заново через FMPUser.downloadSchema()",
	"E0034-outdated-schema-message": "Схема данных ресурсов устарела.",
	"E0035-policy-schedule-download-error": "fetch_policy_schedule не получен от сервера.",
	"E0036-policy-schedule-error": "Не удалось получить время обновления политик.",
	"E0037-resource-integrity-error": "Ошибка проверки целостности кэша ресурса %s",
	"E0038-resource-meta-error": "Не удалось получить метаданные ресурса.",
	"E0039-resource-name-unspecified": "Название ресурса не указано.",
	"E0040-resource-schema-not-loaded": "Список ресурсов не загружен.",
	"E0042-security-requirements-help": "Требования можно отключить методом FMP.Builder.strictSecurityRequirements",
	"E0042-security-requirements-message": "Ошибка проверки безопасности среды выполнения.",
	"E0043-sql-help": "Проверьте правильность запроса: %s\nОбратите внимание, что в качестве реализации базы данных используется SQLite.\nНе все SQL методы универсальны и поддерживаются в SQLite.\nПодробнее в документации: https://www.sqlite.org/docs.html",
	"E0043-sql-message": "Ошибка выполнения SQL запроса.",
	"E0044-state-help": "Проверьте правильность введённых параметров.",
	"E0045-storage-write-help": "Проверьте, что приложение имеет права на запись по указанному пути. Или укажите другой путь.\nРекомендуется указать: context.filesDir.absolutePath .",
	"E0045-storage-write-message": "Не удалось получить доступ на запись в указанном в FMP.Builder.storage() пути: %s",
	"E0046-table-name-unspecified": "Название таблицы не указано.",
	"E0047-table-resource-unspecified": "Ресурс таблицы не указан.",
	"E0048-transaction-resource-unspecified": "Ресурс транзакции не указан.",
	"E0049-unauthorized-help": "Проверьте правильность введённого пароля, а также конфигурацию FMP: адрес сервера, среду и проект.",
	"E0049-unauthorized-message": "Пользователь не аутентифицирован.",
	"E0050-unknown-help": "Просьба связаться с технической поддержкой:\n%s\nНе забудьте приложить к письму весь лог ниже.",
	"E0050-unknown-message": "Неизвестная ошибка.",
	"E0051-unsupported-help": "Возможно, что функционал уже запланирован и указан в публичной дорожной карте.\nНебольшие изменения могут быть не указаны, но так или иначе будут реализованы.\nВ случае, если имеется большая потребность в функционале, просьба связаться с технической поддержкой: %s.",
	"E0052-user-disabled-help": "Проверьте статус пользователя в Вашей системе аутентификации.",
	"E0052-user-disabled-message": "Пользователь заблокирован.",
	"I0001-database-already-closed": "%s : close() : База данных уже закрыта.",
	"I0002-database-already-open": "%s : open() : База данных уже открыта.",
	"I0003-info-support": "Портал https://support.vendor.example/ (для зарегистрированных пользователей) или почта mailto:support@vendor.example",
	"I0004-init-complete": "FMP версии %s успешно инициализирован.",
	"I0005-log-size-trimmed": "<ЗАПИСАНО 255/%s СИМВОЛОВ>",
	"I0006-resource-delta-unused": "%s: Кэшируемый ресурс без параметра delta. Работа с ресурсом может быть значительно ускорена при передаче параметра delta(true)",
	"W0001-encryption-disabled": "Шифрование отключено! Проверьте FMP.Builder.debugNoEncryption()",
	"W0002-database-does-not-exists": "%s : drop() : База данных не существует.",
	"W0003-file-does-not-exist": "%s : deleteLocal() : Файл не существует.",
	"W0004-secure-random-error": "Не удалось получить безопасный SecureRandom. Запретите использование небезопасного через FMP.Builder.strictSecurityRequirements(true)"
}
"""
}
