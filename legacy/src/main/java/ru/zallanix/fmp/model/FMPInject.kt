/*
 * A small service locator keeps a mutable set of entries, each pairing a requested class with a
 * way to produce an instance. inject and get return the first entry whose type equals the
 * requested class exactly, cast to that class, or throw. All preset entries return KernelNative
 * cast to one kernel interface, and provide adds more entries at runtime.
 */
package ru.zallanix.fmp.model

import com.syrovia.plugin.kernel.KernelNative
import kotlin.reflect.KClass
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.kernel.DataKernel
import ru.zallanix.fmp.contract.kernel.DatabaseKernel
import ru.zallanix.fmp.contract.kernel.FMPKernel
import ru.zallanix.fmp.contract.kernel.FileKernel
import ru.zallanix.fmp.contract.kernel.LogKernel
import ru.zallanix.fmp.contract.kernel.PushKernel
import ru.zallanix.fmp.contract.kernel.QueryKernel
import ru.zallanix.fmp.contract.kernel.ResourceKernel
import ru.zallanix.fmp.contract.kernel.TableKernel
import ru.zallanix.fmp.contract.kernel.TransactionKernel
import ru.zallanix.fmp.contract.kernel.UserKernel
import ru.zallanix.fmp.contract.kernel.UtilKernel

object FMPInject {

    interface Item {
        val type: KClass<out Any>
        val construct: () -> Any
        fun get(): Any
    }
    data class Single(override val type: KClass<out Any>, override val construct: () -> Any) : Item {
        /**
         * The default synchronized lazy runs construct once, even when the first accesses happen
         * at the same time, and then reuses that instance.
         */
        private val instance: Any by lazy(construct)
        override fun get(): Any = instance
    }
    data class Factory(override val type: KClass<out Any>, override val construct: () -> Any) : Item {
        override fun get(): Any = construct()
    }

    @JvmField
    val modules: MutableSet<Item> = mutableSetOf(
        Factory(FMPKernel::class) { KernelNative as FMPKernel },
        Factory(DatabaseKernel::class) { KernelNative as DatabaseKernel },
        Factory(DataKernel::class) { KernelNative as DataKernel },
        Factory(FileKernel::class) { KernelNative as FileKernel },
        Factory(LogKernel::class) { KernelNative as LogKernel},
        Factory(PushKernel::class) { KernelNative as PushKernel},
        Factory(QueryKernel::class) { KernelNative as QueryKernel},
        Factory(ResourceKernel::class) { KernelNative as ResourceKernel},
        Factory(TableKernel::class) { KernelNative as TableKernel},
        Factory(TransactionKernel::class) { KernelNative as TransactionKernel},
        Factory(UserKernel::class) { KernelNative as UserKernel},
        Factory(UtilKernel::class) { KernelNative as UtilKernel}
    )

    /**
     * The lookup runs on the first read of value, so a missing type only throws then, not where
     * inject is called.
     */
    inline fun<reified T: Any> inject(): Lazy<T> = lazy{
        Util.log(this, "get(type = ${T::class})")
        (modules.firstOrNull { it.type == T::class }?.get() as? T) ?: error("Class ${T::class} not specified")
    }
    inline fun<reified T: Any> get(): T {
        Util.log(this, "get(type = ${T::class})")
        // Matching needs the same class, not a subtype. If the cast fails, as? gives null, which
        // also leads to the not specified error.
        return (modules.firstOrNull { it.type == T::class }?.get() as? T) ?: error("Class ${T::class} not specified")
    }

    fun provide(module: Set<Item>) {
        Util.log(this, "provide(module.size = ${module.size})")
        // The set keeps insertion order and firstOrNull takes the earliest match, so an added
        // entry for a type that is already registered is never returned.
        modules.addAll(module)
    }

    /**
     * T sets the lookup key, but the constructor's result is only checked against T when get casts
     * it.
     */
    inline fun<reified T: Any> factory(noinline constructor: () -> Any) = Factory(T::class, constructor)
    inline fun<reified T: Any> single(noinline constructor: () -> Any) = Single(T::class, constructor)
}
