/*
 * Loads a product catalog from a JSON asset into a lookup index and uses it to match free-text
 * item names to catalog products, assign categories and icons, search and rank products, and
 * decide whether store prices can be compared or shown. Data enters through load, which calls
 * apply to replace the product list and rebuild the index. match then underlies sameItem,
 * categoryID, resolvedCategory, icon, comparable, storePrice and offerEvidence. Every key and
 * query passes through fold, so accents, case and surrounding spaces do not change a match. The
 * price maps are assigned from outside, and storePrice returns a price only when offerEvidence
 * accepts that store's evidence.
 */
package llc.deto.compra.data.catalog

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.text.Normalizer
import java.time.Instant
import java.util.Locale

import llc.deto.compra.data.model.CatalogProduct
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.store.CatalogProductListType

/**
 * Catálogo de productos cargado desde el asset [catalog.json]: ids,
 * categorías, etiquetas bilingües, iconos y precios por tienda, usados para
 * reconocer el mismo producto entre tiendas y comparar precios.
 */
object Catalog {

    /**
     * Replaced as a whole by apply and never changed in place; an empty list means no catalog has
     * been accepted yet.
     */
    @Volatile
    private var products: List<CatalogProduct> = emptyList()
    /**
     * Keys are folded names, English names and aliases. The values are the products from the
     * latest accepted catalog.
     */
    @Volatile
    private var index: Map<String, CatalogProduct> = emptyMap()

    // catalogId → tienda → precio base.
    @Volatile
    var miamiPrices: Map<String, Map<String, Double>> = emptyMap()
    @Volatile
    var miamiUpdatedAt: String = "2026-09-14"

    // catalogId → tienda → evidencia de la oferta (unit, verified, market, currency, checkedAt, validTo).
    var priceEvidence: JsonObject = JsonObject()

    // No alfabético: alimentos primero, productos de hogar al final.
    val categoryOrder: List<String> = listOf(
        "produce", "dairy", "meat", "bakery", "drinks", "pantry", "frozen",
        "cleaning", "personal", "pharmacy", "baby", "pets", "home", "kitchen",
        "clothing", "shoes", "electronics", "toys", "office", "sports",
        "automotive", "garden", "other"
    )

    // id → (ES, EN)
    private val names: Map<String, Pair<String, String>> = mapOf(
        "produce" to ("Frutas y verduras" to "Produce"),
        "dairy" to ("Lácteos y huevos" to "Dairy & eggs"),
        "meat" to ("Carnes y pescados" to "Meat & seafood"),
        "bakery" to ("Panadería" to "Bakery"),
        "drinks" to ("Bebidas" to "Drinks"),
        "pantry" to ("Despensa" to "Pantry"),
        "frozen" to ("Congelados" to "Frozen"),
        "cleaning" to ("Limpieza" to "Cleaning"),
        "personal" to ("Cuidado personal" to "Personal care"),
        "pharmacy" to ("Farmacia" to "Pharmacy"),
        "baby" to ("Bebé" to "Baby"),
        "pets" to ("Mascotas" to "Pets"),
        "home" to ("Hogar" to "Home"),
        "kitchen" to ("Cocina" to "Kitchen"),
        "clothing" to ("Ropa" to "Clothing"),
        "shoes" to ("Calzado" to "Shoes"),
        "electronics" to ("Electrónica" to "Electronics"),
        "toys" to ("Juguetes" to "Toys"),
        "office" to ("Oficina y escuela" to "Office & school"),
        "sports" to ("Deportes" to "Sports"),
        "automotive" to ("Automóvil" to "Automotive"),
        "garden" to ("Jardín" to "Garden"),
        "other" to ("Otros" to "Other")
    )

    /**
     * Has the same keys as categoryOrder and names, so every category id has an icon.
     * categoryEmoji falls back to the cart for unknown ids.
     */
    private val emoji: Map<String, String> = mapOf(
        "produce" to "🥬", "dairy" to "🥛", "meat" to "🥩", "bakery" to "🥖",
        "drinks" to "🥤", "pantry" to "🥫", "frozen" to "🧊", "cleaning" to "🧹",
        "personal" to "🧴", "pharmacy" to "💊", "baby" to "👶", "pets" to "🐾",
        "home" to "🏠", "kitchen" to "🍳", "clothing" to "👕", "shoes" to "👟",
        "electronics" to "📱", "toys" to "🧸", "office" to "📎", "sports" to "🏀",
        "automotive" to "🚗", "garden" to "🌱", "other" to "🛒"
    )

    // catKey del catálogo → id canónico
    private val catKeyToId: Map<String, String> = mapOf(
        "fruit" to "produce", "veg" to "produce", "produce" to "produce",
        "dairy" to "dairy", "meat" to "meat", "protein" to "meat",
        "bakery" to "bakery", "drinks" to "drinks",
        "pantry" to "pantry", "grains" to "pantry", "frozen" to "frozen",
        "cleaning" to "cleaning", "personal" to "personal",
        "pharmacy" to "pharmacy", "baby" to "baby", "pets" to "pets",
        "home" to "home", "kitchen" to "kitchen"
    )

    // "all" first, then the food and cleaning categories.
    private val browseCategories: List<Pair<String, Pair<String, String>>> = listOf(
        "all" to ("Todos" to "All"),
        "produce" to ("Frutas y verduras" to "Produce"),
        "dairy" to ("Lácteos" to "Dairy"),
        "meat" to ("Carnes" to "Meat"),
        "bakery" to ("Panadería" to "Bakery"),
        "drinks" to ("Bebidas" to "Drinks"),
        "pantry" to ("Despensa" to "Pantry"),
        "frozen" to ("Congelados" to "Frozen"),
        "cleaning" to ("Limpieza" to "Cleaning")
    )

    /**
     * Reads the asset at most once per process, unless no catalog has been accepted yet.
     */
    fun load(context: Context) {
        // The guard only counts an accepted catalog. If apply rejected the asset, products stays
        // empty, and the next call reads and parses the file again.
        if (products.isNotEmpty()) return
        // The reader is closed by use even when reading throws. The exception still reaches the
        // caller.
        val text = context.assets.open("catalog.json")
            .bufferedReader().use { it.readText() }
        // The list type comes from a type-token class, so Gson knows the element type despite
        // erasure.
        val type = CatalogProductListType().type
        // Gson returns null for empty input. The elvis turns that into an empty list, which apply
        // then ignores.
        apply(Gson().fromJson<List<CatalogProduct>>(text, type) ?: emptyList())
    }

    /**
     * Accepts a new product list and rebuilds the name index. It can also be called with catalogs
     * from sources other than the asset.
     */
    fun apply(incoming: List<CatalogProduct>) {
        // A list with fewer than 50 products is dropped and the current products and index stay as
        // they were. For example, 49 parsed products change nothing.
        if (incoming.size < 50) return // ignora catálogos vacíos o incompletos
        products = incoming
        // The new map is built locally and published in one assignment, so readers never see a
        // half-filled index.
        val map = LinkedHashMap<String, CatalogProduct>()
        for (p in products) {
            // Each of a product's names becomes a key. If two products share a folded name, the
            // one later in the list wins.
            for (raw in listOf(p.name, p.nameEn) + p.aliases) {
                val k = fold(raw)
                // Names that fold to an empty string are skipped, so blank aliases cannot become
                // keys.
                if (k.isNotEmpty()) map[k] = p
            }
        }
        index = map
    }

    /**
     * Returns the shared list as is. It holds "all" plus nine ids, each with Spanish and English
     * labels.
     */
    fun browseCategories(): List<Pair<String, Pair<String, String>>> = browseCategories

    /**
     * Any id without a label, including an unknown one, gets the "other" label in the requested
     * language.
     */
    fun categoryName(id: String, lang: Language): String {
        val n = names[id] ?: names.getValue("other")
        return if (lang == Language.ES) n.first else n.second
    }

    /**
     * Unknown ids get the same cart icon that "other" uses.
     */
    fun categoryEmoji(id: String): String = emoji[id] ?: "🛒"

    /**
     * Looks only in the browse list, so ids outside it, such as "toys", get the Otros/Other label.
     */
    fun browseLabel(id: String, lang: Language): String {
        val l = browseCategories.firstOrNull { it.first == id }?.second ?: ("Otros" to "Other")
        return if (lang == Language.ES) l.first else l.second
    }

    /**
     * Finds a catalog product by exact folded name, then retries with a plural ending removed.
     * Returns null when nothing is found or the name is blank.
     */
    fun match(name: String): CatalogProduct? {
        val k = fold(name)
        if (k.isEmpty()) return null
        index[k]?.let { return it }
        // The length check leaves at least three characters, so a short word is not cut down to a
        // stub. For example, "limones" finds "limon".
        if (k.endsWith("es") && k.length > 4) index[k.dropLast(2)]?.let { return it }
        // This also runs when the "es" retry missed. For example, "tomates" first tries "tomat",
        // then finds "tomate". "uvas" becomes "uva", because 4 is more than 3.
        if (k.endsWith("s") && k.length > 3) index[k.dropLast(1)]?.let { return it }
        return null
    }

    // Mismo producto del catálogo, o mismo texto normalizado si no está en el catálogo.
    fun sameItem(a: String, b: String): Boolean {
        // The "text:" prefix keeps an unmatched name from ever equaling a catalog id. Two
        // unmatched names are the same item only if they fold equal, for example "Café " and
        // "cafe".
        val left = match(a)?.id ?: "text:${fold(a)}"
        val right = match(b)?.id ?: "text:${fold(b)}"
        return left == right
    }

    /**
     * Decomposes accented letters, drops the combining marks, lowercases with the root locale and
     * trims the ends. "Jabón " becomes "jabon" and "Pañal" becomes "panal". Inner spaces are kept.
     */
    fun fold(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        // \p{M}+ removes every run of combining marks left by NFD, not only the accents on vowels.
        return decomposed.replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT).trim()
    }

    /**
     * Gives a catalog product one of the canonical category ids, which drives the browse filter
     * and the popular list.
     */
    private fun bucket(p: CatalogProduct): String {
        // The explicit catKey mapping is tried first. Only keys missing from it fall back to
        // keyword tests on the category text.
        catKeyToId[p.catKey]?.let { return it }
        // The tests below run on folded text, and the first substring that hits decides the
        // category. Anything unrecognized becomes "other".
        val c = fold(p.cat)
        return when {
            "fruta" in c || "verdura" in c -> "produce"
            "lacteo" in c -> "dairy"
            "carne" in c || "prote" in c -> "meat"
            "panader" in c -> "bakery"
            "bebida" in c -> "drinks"
            "despensa" in c || "grano" in c -> "pantry"
            "congel" in c -> "frozen"
            "limpieza" in c -> "cleaning"
            "personal" in c -> "personal"
            "farmac" in c -> "pharmacy"
            "bebe" in c || "bebé" in c -> "baby"
            "mascota" in c -> "pets"
            "hogar" in c -> "home"
            "cocina" in c -> "kitchen"
            else -> "other"
        }
    }

    /**
     * Joins the folded Spanish name, English name and aliases with spaces. A query can therefore
     * match across the boundary between two names.
     */
    private fun haystack(p: CatalogProduct): String =
        fold((listOf(p.name, p.nameEn) + p.aliases).joinToString(" "))

    /**
     * Ranks a product for a folded query. 400 means the name in the chosen language equals the
     * query, 300 means that name starts with it, 200 means the joined name text starts with it,
     * and 100 covers every other product that passed the filter.
     */
    internal fun score(p: CatalogProduct, qf: String, lang: Language): Int {
        // The primary name follows the language, so in English an exact English name scores 400,
        // and a prefix of the Spanish name can still reach 200.
        val primary = fold(productName(p, lang))
        if (primary == qf) return 400
        if (primary.startsWith(qf)) return 300
        if (haystack(p).startsWith(qf)) return 200
        return 100
    }

    /**
     * Returns products in the category that contain the query anywhere in any of their names.
     * Empty queries keep catalog order, and non-empty queries are ranked and capped.
     */
    fun filter(query: String, categoryId: String, lang: Language): List<CatalogProduct> {
        val qf = fold(query)
        var list = products.filter { p ->
            val catOK = if (categoryId == "all") {
                // With no query, "all" shows only popular products. With a query, "all" searches
                // every product.
                if (qf.isEmpty()) p.popular else true
            } else bucket(p) == categoryId
            // A specific category id is compared with bucket, so products whose category text is
            // unrecognized are reachable only under "other".
            catOK && (qf.isEmpty() || haystack(p).contains(qf))
        }
        if (qf.isNotEmpty()) {
            // sortedByDescending is stable, so products with the same score keep catalog order
            // before the cut to the first 20.
            list = list.sortedByDescending { score(it, qf, lang) }.take(20)
        }
        return list
    }

    /**
     * Returns a new list, so callers cannot change the stored one through it.
     */
    fun allProducts(): List<CatalogProduct> = products.toList()

    /**
     * Only "all" filters on the popular flag. A specific category returns every product in that
     * bucket, popular or not.
     */
    fun popular(categoryId: String): List<CatalogProduct> = if (categoryId == "all")
        products.filter { it.popular } else products.filter { bucket(it) == categoryId }

    fun productName(p: CatalogProduct, lang: Language): String =
        if (lang == Language.ES) p.name else p.nameEn

    /**
     * Without a fallback, a catalog match decides the category, and otherwise keyword inference
     * does. With a fallback, resolvedCategory also uses the stored value.
     */
    fun categoryID(name: String, fallback: String = ""): String {
        if (fallback.isNotEmpty()) return resolvedCategory(name, fallback)
        match(name)?.let { return bucket(it) }
        return inferCategory(name)
    }

    /**
     * The order of precedence is catalog match, then keyword inference, then the stored category.
     * The stored value is consulted only when inference gives "other".
     */
    fun resolvedCategory(name: String, stored: String): String {
        match(name)?.let { return bucket(it) }
        val inferred = inferCategory(name)
        if (inferred != "other") return inferred

        // The stored value is folded, so both Spanish and English labels with or without accents
        // reach the table below.
        val folded = fold(stored)
        // Blank stored values and the folded labels "other" or "otros" give "other" directly.
        if (folded.isEmpty() || folded == "other" || folded == "otros") return "other"
        // Only an exact id from categoryOrder passes through unchanged. Stored values with other
        // casing or spacing go to the table, which knows only food and cleaning labels. For
        // example, "Lácteos" gives "dairy".
        if (stored in categoryOrder) return stored
        return when (folded) {
            "cleaning", "limpieza" -> "cleaning"
            "produce", "frutas y verduras", "frutas", "fruit", "verduras", "vegetables", "veggies" -> "produce"
            "dairy", "dairy & eggs", "lacteos y huevos", "lacteos" -> "dairy"
            "meat", "carnes y pescados", "carnes", "seafood", "proteinas", "protein" -> "meat"
            "bakery", "panaderia" -> "bakery"
            "drinks", "bebidas" -> "drinks"
            "pantry", "despensa", "grains", "granos" -> "pantry"
            "frozen", "congelados" -> "frozen"
            else -> "other"
        }
    }

    /**
     * True only when every name is a catalog product and all the given stores list the same unit
     * for it. This uses the unit alone, not the verification or freshness rules of offerEvidence.
     */
    fun comparable(names: List<String>, stores: List<String>): Boolean {
        // One store, or none, leaves nothing to compare, and an empty name list counts as not
        // comparable.
        if (names.isEmpty() || stores.size <= 1) return false
        for (name in names) {
            // A single name missing from the catalog makes the whole list not comparable.
            val id = match(name)?.id ?: return false
            val units = stores.map { store ->
                val price = priceEvidence.getAsJsonObject(id)?.getAsJsonObject(store)
                price?.get("unit")?.takeIf { !it.isJsonNull }?.asString?.trim()?.lowercase()
            }
            // A store with no evidence, no unit or a JSON null unit gives null here and blocks the
            // comparison.
            if (units.any { it.isNullOrBlank() }) return false
            // Units are trimmed and lowercased first, so "kg" and " KG " agree, while "kg" and
            // "lb" do not.
            if (units.distinct().size != 1) return false
        }
        return true
    }

    // Precio base de la tienda, solo si existe una oferta verificada y vigente.
    fun storePrice(name: String, storeId: String): Double? {
        // The name is matched to a catalog product here, and offerEvidence matches the same name
        // again.
        val p = match(name) ?: return null
        val id = p.id ?: return null
        // Evidence that offerEvidence rejects hides the price, even if miamiPrices has a value for
        // this store.
        offerEvidence(name, storeId) ?: return null
        val value = miamiPrices[id]?.get(storeId)
        // NaN, infinities, zero and negative prices give null rather than a number.
        return value?.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Returns the store's evidence object only if it passes every check, and null otherwise.
     */
    fun offerEvidence(name: String, storeId: String): JsonObject? {
        val p = match(name) ?: return null
        val id = p.id ?: return null
        val item = priceEvidence.getAsJsonObject(id)?.getAsJsonObject(storeId) ?: return null
        // Missing fields make get return null, and the following call then throws. Wrong types and
        // bad timestamps also throw. runCatching turns all of these into null.
        return runCatching {
            val now = System.currentTimeMillis()
            // Both timestamps must be ISO-8601 instants that Instant.parse accepts, such as one
            // ending in Z.
            val checkedAt = Instant.parse(item.get("checkedAt").asString).toEpochMilli()
            val validTo = Instant.parse(item.get("validTo").asString).toEpochMilli()
            // Evidence passes only if it is verified, for the expected market, in USD, with a
            // non-blank unit, checked no later than now and at most 604,800,000 ms (7 days) ago,
            // and still valid after now. For example, a check 8 days old fails.
            if (
                !item.get("verified").asBoolean ||
                item.get("market").asString != "US-FL-Miami" ||
                item.get("currency").asString != "USD" ||
                item.get("unit").asString.isBlank() ||
                checkedAt > now ||
                now - checkedAt > 7L * 24 * 60 * 60 * 1000 ||
                validTo <= now
            ) null else item
        }.getOrNull()
    }

    /**
     * The icon of a matched catalog product always wins over the stored icon.
     */
    fun icon(name: String, stored: String = ""): String {
        val canonicalIcon = match(name)?.emoji
        if (canonicalIcon != null) return canonicalIcon
        // With no catalog match and a blank stored icon, categoryID falls through to keyword
        // inference, and the category's emoji is used.
        return stored.ifBlank { categoryEmoji(categoryID(name)) }
    }

    /**
     * Maps a free-text name to a category id from categoryOrder by keyword tests on its folded
     * form, so accented and unaccented spellings behave the same. Powdered items go to pantry
     * unless the name also contains detergent, jabon or soap. Names that hit no branch give
     * "other".
     */
    private fun inferCategory(name: String): String {
        val n = fold(name)
        // Matching is substring search on folded text, with word-bounded patterns for short words,
        // and the first branch that hits wins, so the order of branches matters. Automotive
        // phrases are tested first so that "aceite de motor" is not caught by "aceite" under
        // pantry. Plant milks come before "leche", which would otherwise map them to dairy.
        return when {
            "aceite de motor" in n || "llanta" in n || "neumatico" in n ||
                "anticongelante" in n || "limpiaparabrisas" in n || "car wax" in n ->
                "automotive"
            ("en polvo" in n || "powder" in n) && Regex("detergent|jabon|soap") !in n ||
                Regex("\\bespecia") in n || Regex("\\bspice\\b") in n ->
                "pantry"
            "ensalada" in n || Regex("\\bsalad\\b") in n ->
                "produce"
            "mango" in n || "mandarina" in n || "tangerina" in n ||
                "clementina" in n || "toronja" in n || "pomelo" in n ||
                "grapefruit" in n || "kiwi" in n || "papaya" in n ||
                "pera" in n || "pina" in n || "pineapple" in n ||
                "durazno" in n || "melocoton" in n || "melon" in n ||
                "sandia" in n || "arandano" in n || "mora" in n ||
                "cereza" in n || "ciruela" in n || "guayaba" in n ||
                "apple" in n || "pear" in n || "peach" in n || "grape" in n ||
                "lemon" in n || "lime" in n || "watermelon" in n || "onion" in n || "spinach" in n || "broccoli" in n ||
                "avocado" in n || "tomato" in n || "tomate" in n || "cebolla" in n ||
                Regex("\\bajo\\b") in n || Regex("\\bpapa\\b") in n || "lechuga" in n || "zanahoria" in n ||
                "manzana" in n || "banana" in n || "platano" in n || "limon" in n ||
                "aguacate" in n || "espinaca" in n || "brocoli" in n ||
                "fruta" in n || "verdura" in n || "naranja" in n ||
                "fresa" in n || Regex("\\buva\\b") in n || "pepino" in n ||
                Regex("\\bmaiz\\b") in n || "pimiento" in n || "cilantro" in n ||
                "yuca" in n || "malanga" in n || "vianda" in n -> "produce"
            "pollo" in n || "carne" in n || Regex("\\bres\\b") in n || "cerdo" in n ||
                "pescado" in n || "salmon" in n || "jamon" in n || "beef" in n ||
                "chicken" in n || "pavo" in n || "camaron" in n ||
                "marisco" in n || "tocino" in n || "salchicha" in n -> "meat"
            "leche de coco" in n || "coconut milk" in n ||
                "leche de almendra" in n || "almond milk" in n ||
                "leche de avena" in n || "oat milk" in n ||
                "leche condensada" in n || "condensed milk" in n -> "pantry"
            "leche" in n || "queso" in n || "yogur" in n || "yogurt" in n || "huevo" in n ||
                "mantequilla" in n || "milk" in n || "cheese" in n || "egg" in n -> "dairy"
            // Word boundaries keep short words from matching inside longer ones, for example "pan"
            // inside "panal". Terms without boundaries, such as "cat", still match
            // anywhere inside a word.
            Regex("\\bpan\\b") in n || "tortilla" in n || "harina" in n || "galleta" in n ||
                Regex("\\bbread\\b") in n || "pastel" in n || "donut" in n || "muffin" in n -> "bakery"
            "agua" in n || "jugo" in n || "refresco" in n || "coca" in n ||
                "cerveza" in n || "bebida" in n || "cola" in n -> "drinks"
            "arroz" in n || "avena" in n || Regex("pasta(?! dental)") in n || "aceite" in n ||
                Regex("\\bsal\\b") in n || "azucar" in n || "rice" in n || "oats" in n ||
                "cereal" in n || "frijol" in n || "sopa" in n || "salsa" in n ||
                "enlatado" in n || Regex("\\bcafe\\b") in n || Regex("\\bte\\b") in n -> "pantry"
            "congelad" in n || "frozen" in n || "helado" in n || "ice cream" in n ||
                "pizza" in n -> "frozen"
            "detergent" in n || "limpiador" in n || "cloro" in n || "bleach" in n ||
                "jabon de plato" in n || "esponja" in n || "escoba" in n ||
                "trapeador" in n || "basura" in n || "desinfectante" in n ||
                "papel toalla" in n -> "cleaning"
            "champu" in n || "shampoo" in n || "acondicionador" in n ||
                "desodorante" in n || "pasta dental" in n || "cepillo dental" in n ||
                "maquillaje" in n || "perfume" in n || "rastrillo" in n ||
                "afeitar" in n || "locion" in n || "crema corporal" in n ||
                "tinte" in n || "body wash" in n || "acetona" in n ||
                "esmalte" in n -> "personal"
            "medicina" in n || "vitamina" in n || "analgesico" in n ||
                "ibuprofeno" in n || "aspirina" in n || "curita" in n ||
                "vendaje" in n || "termometro" in n || "farmacia" in n ||
                "alergia" in n -> "pharmacy"
            "bebe" in n || "baby" in n || "panal" in n || "pañal" in n ||
                "formula" in n || "biberon" in n || "chupon" in n ||
                "toallita humeda" in n -> "baby"
            "mascota" in n || "perro" in n || "gato" in n || "dog" in n ||
                "cat" in n || Regex("\\bpets?\\b") in n || "croqueta" in n ||
                "arena para gato" in n -> "pets"
            "sabana" in n || "almohada" in n || "cobija" in n || "toalla" in n ||
                "cortina" in n || "lampara" in n || "mueble" in n ||
                "decoracion" in n || "colchon" in n || "organizador" in n ||
                "zapatera" in n -> "home"
            "cuchillo" in n || "tenedor" in n || "cuchara" in n || "plato" in n ||
                "vaso" in n || "taza" in n || "sarten" in n || "olla" in n ||
                "licuadora" in n || "cafetera" in n || "tostadora" in n ||
                "utensilio" in n || "tabla de cortar" in n -> "kitchen"
            "camisa" in n || "pantalon" in n || "vestido" in n ||
                "chaqueta" in n || "abrigo" in n || "calcetin" in n ||
                "ropa interior" in n || "sombrero" in n || "gorra" in n ||
                "guante" in n -> "clothing"
            "zapato" in n || "tenis" in n || "sandalia" in n || "bota" in n ||
                "pantufla" in n || "shoe" in n || "sneaker" in n -> "shoes"
            "televisor" in n || "tv" in n || "telefono" in n || "celular" in n ||
                "computadora" in n || "laptop" in n || "tablet" in n ||
                "audifono" in n || "cable" in n || "cargador" in n ||
                "bateria" in n || "camara" in n || "videojuego" in n -> "electronics"
            "juguete" in n || "muñeca" in n || "muneca" in n || "lego" in n ||
                "peluche" in n || "rompecabezas" in n || "juego de mesa" in n -> "toys"
            "cuaderno" in n || "lapiz" in n || "pluma" in n || "boligrafo" in n ||
                "papel" in n || "impresora" in n || "tinta" in n ||
                "carpeta" in n || "mochila" in n || "oficina" in n -> "office"
            "pelota" in n || "balon" in n || "pesas" in n || "mancuerna" in n ||
                "bicicleta" in n || "camping" in n || "tienda de campaña" in n ||
                "deporte" in n || "yoga" in n -> "sports"
            "auto" in n || "carro" in n || "aceite de motor" in n ||
                "llanta" in n || "neumatico" in n || "anticongelante" in n ||
                "limpiaparabrisas" in n || "car wax" in n -> "automotive"
            "planta" in n || "flor" in n || "semilla" in n || "tierra" in n ||
                "fertilizante" in n || "manguera" in n || "pala" in n ||
                "jardin" in n || "maceta" in n -> "garden"
            else -> "other"
        }
    }
}
