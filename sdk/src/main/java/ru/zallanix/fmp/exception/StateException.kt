package ru.zallanix.fmp.exception

//A general error in operation of the FMP client.
open class StateException internal constructor(override val message: String) :
    ClientException(message, null) {
    /**
     * LicenseException and NotFoundException inherit this same help text unchanged.
     */
    override val help: String = "Проверьте правильность введённых параметров."
}
