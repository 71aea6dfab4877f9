package ru.zallanix.fmp.exception

/**
 * Thrown when FMP.Builder.project() was not set.
 */
class ProjectRequiredException : InitializationException(
    message = "Название проекта обязательно и не указано.",
    help = "Укажите название проекта на сервере при инициализации в FMP.Builder.project().\n" +
            "Дополнительная информация по адресу https://help.vendor.example/ru/mergedProjects/MobilePlatform/admin/projects/project.htm"
)
