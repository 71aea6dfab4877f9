package ru.zallanix.fmp.model.encryption

class PlatformKeystore : Keystore {
	/**
	 * Both methods throw NotImplementedError when called.
	 */
	override fun createKey(alias: String): java.security.Key {
		TODO()
	}

	override fun getKey(alias: String): java.security.Key? {
		TODO()
	}
}
