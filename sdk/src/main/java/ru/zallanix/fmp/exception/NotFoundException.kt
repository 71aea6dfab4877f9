package ru.zallanix.fmp.exception

//The requested object could not be found
class NotFoundException internal constructor(): StateException("Запрашиваемый объект не найден.")
