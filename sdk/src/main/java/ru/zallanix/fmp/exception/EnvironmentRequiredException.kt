/*
 * Initialization error reporting that the environment name is required but missing, with help
 * pointing to FMP.Builder.environment().
 */
package ru.zallanix.fmp.exception

internal class EnvironmentRequiredException : InitializationException(
    message = "Название среды обязательно и не указано.",
    help = "Укажите название среды на сервере при инициализации в FMP.Builder.environment().\n" +
            "Доп. информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/environments_and_projects.htm . "
)
