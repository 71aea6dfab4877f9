package com.syrovia.plugin.api.callparams

class HttpCallParams {

    /** объект настроек запроса в формате json |
     ***/
    var headers = ""

    /**
     * Extra call arguments as a string, passed alongside headers; empty by default.
     */
    var args = ""

    /** количество повторных запросов при неудачных попытках|
     ***/
    var retryCount:Int = 10

    /** интервал в секундах между повторными запросами при неудачных попытках
     ***/
    var retryIntervalSec:Int = 10
}
