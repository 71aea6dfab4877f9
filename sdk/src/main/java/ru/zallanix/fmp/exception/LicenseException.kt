package ru.zallanix.fmp.exception

//The FMP server reported a license error.
class LicenseException internal constructor(): StateException("Ошибка лицензии сервера FMP.")
