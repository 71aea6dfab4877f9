package ru.zallanix.fmp.model.di

import kotlin.reflect.KClass
import ru.zallanix.fmp.model.Util

class Inject {

    @JvmField
    val modules = mutableSetOf<Item>()

    inline fun <reified T: Any> inject(): Lazy<T> = lazy { get<T>() }

    inline fun <reified T: Any> get(): T {
        Util.log(this, "get() ${T::class.simpleName}")
        // The first item whose type matches T exactly wins; a subtype registration does not
        // satisfy a supertype request.
        return modules.firstOrNull { it.type == T::class }?.get() as? T
            ?: error("Class ${T::class} not provided")
    }
    fun provide(module: Set<Item>, override: Boolean = false) {
        Util.log(this, "provide(module.size = ${module.size}, override = $override)")
        // Items are equal by type alone, so removing first lets a new constructor replace one
        // already registered; without override, addAll keeps the old item.
        if (override) modules.removeAll(module)
        modules.addAll(module)
    }

    inline fun <reified T: Any> factory(noinline constructor: () -> T) = Factory(T::class) { constructor() }
    inline fun <reified T: Any> single(noinline constructor: () -> T) = Single(T::class) { constructor() }

    interface Item {
        val type: KClass<out Any>
        val construct: () -> Any

        fun get(): Any
    }

    data class Single(
        override val type: KClass<out Any>,
        override val construct: () -> Any
    ): Item {

        /**
         * The constructor runs on the first get() and the result is then shared for every later
         * call.
         */
        private val instance: Any by lazy(construct)

        override fun get(): Any = instance

        override fun equals(other: Any?): Boolean = other is Single && type.equals(other.type)

        /**
         * The hash uses the qualified type name, matching equals, which compares only the type.
         */
        override fun hashCode(): Int = toString().hashCode()
        override fun toString(): String = "${type.qualifiedName}"
    }

    data class Factory(
        override val type: KClass<out Any>,
        override val construct: () -> Any
    ): Item {

        /**
         * Each call builds a new instance.
         */
        override fun get(): Any = construct()
        override fun equals(other: Any?): Boolean = other is  Factory && type.equals(other.type)

        override fun hashCode(): Int = toString().hashCode()
        override fun toString(): String = "${type.qualifiedName}"
    }
}
