/*
 * Works as a small service locator: the set holds Item entries keyed by KClass, and get() looks up
 * the entry whose type equals the requested reified class, calls its get() and casts the result.
 * It throws IllegalStateException when nothing matches or the cast fails. Single builds its
 * instance once, lazily, while Factory calls the constructor on every lookup. provide() fills the
 * set; factory() and single() build entries from a lambda.
 */
package ru.zallanix.fmp.model.di

import kotlin.reflect.KClass
import ru.zallanix.fmp.model.Util

class Inject {
    val modules = mutableSetOf<Item>()

    /**
     * lazy defers the lookup until first access, so a property declared with inject() works as
     * long as provide() has run before it is read.
     */
    inline fun <reified T : Any> inject() = lazy { get<T>() }

    inline fun <reified T : Any> get(): T {
        Util.log(this, "get() ${T::class.simpleName}")
        return modules.find { it.type == T::class }
            ?.get()
            ?.let { it as? T }
            ?: throw IllegalStateException("Class ${T::class} not provided")
    }

    fun provide(module: Set<Item>, override: Boolean = false) {
        Util.log(this, "provide(module.size = ${module.size}, override = $override)")
        // addAll keeps an element that is already equal, so without this removal an item of the
        // same kind and type would not replace the old one.
        if (override) modules.removeAll(module)
        modules.addAll(module)
    }

    inline fun <reified T : Any> factory(noinline constructor: () -> T) = Factory(T::class, constructor)

    inline fun <reified T : Any> single(noinline constructor: () -> T) = Single(T::class, constructor)

    data class Single(
        override val type: KClass<*>,
        override val construct: () -> Any,
    ) : Item {
        private val instance by lazy(construct)

        override fun get(): Any = instance

        // Equality counts only the kind and the KClass, so a Single and a Factory for one type can
        // both sit in the set; find returns the first one iterated.
        override fun equals(other: Any?): Boolean = other is Single && type == other.type

        override fun hashCode() = toString().hashCode()

        override fun toString() = type.qualifiedName.toString()
    }

    data class Factory(
        override val type: KClass<*>,
        override val construct: () -> Any,
    ) : Item {
        override fun get(): Any = construct()

        override fun equals(other: Any?): Boolean = other is Factory && type == other.type

        override fun hashCode() = toString().hashCode()

        override fun toString() = type.qualifiedName.toString()
    }

    interface Item {
        val type: KClass<*>
        val construct: () -> Any
        fun get(): Any
    }
}
