package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Which products a server's card stands for, and the mark it carries.
 */
object ServerProducts {

    /** What a server's mark shows: one product, several side by side, or none. */
    sealed class Mark {
        class One(val product: Product) : Mark()
        class Split(val products: List<Product>) : Mark()
        object Generic : Mark()
    }

    /**
     * The mark a card carries: one product worn by itself, the marks of
     * a shared host shown side by side rather than reduced to one of
     * them, and no known product shown without a guess.
     */
    fun markFor(products: List<Product>): Mark {
        // Filtering the entries rather than the input keeps the declared product order and
        // collapses duplicates.
        val own = Product.entries.filter { it in products }
        return when (own.size) {
            0 -> Mark.Generic
            1 -> Mark.One(own[0])
            else -> Mark.Split(own)
        }
    }

    /**
     * Every product a server's roster entry stands for, in a fixed order,
     * taken from its declared roles, each with its version and whether an
     * update is waiting where those are known.
     */
    fun productsOf(c: Controller, s: Server): List<ProductInfo> =
        Product.entries
            .filter { Roles.has(s, it) == true }
            .map { product -> when (product) {
                // The paired flag wins; the health doc's coreUpdate counts only when that flag is
                // absent.
                Product.ZALVOTIX -> c.health.doc(s).let { doc ->
                    ProductInfo(product, s.paired?.version, s.paired?.updateAvailable ?: doc?.coreUpdate)
                }
                Product.BACKUP -> c.backupServers.doc(s).let { doc ->
                    ProductInfo(product, doc?.version, doc?.updateAvailable)
                }
                // This product never carries a version or update state.
                Product.LIBREPOST -> ProductInfo(product, null, null)
            } }
}
