// Stand-in replacement for the app's server (the real one can't be had): the data it holds
// (catalog, base prices, cities, store locations) and the matching the price and AI stand-in
// routes compute their answers with. For tests and the start command only; not app code.
package stubs

import com.google.gson.JsonObject
import java.text.Normalizer
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal class Product(
    val id: String, val name: String, val nameEn: String, val catKey: String,
    val emoji: String, val unit: String, val price: Double, val aliases: List<String>, val popular: Boolean,
) {
    val category: String get() = when (catKey) { "fruit", "veg" -> "produce"; "grains" -> "pantry"; else -> catKey }
    fun name(lang: String) = if (lang.startsWith("en")) nameEn else name
    fun json() = jo(
        "id" to id, "name" to name, "nameEn" to nameEn, "cat" to CATS.getValue(catKey).first,
        "catEn" to CATS.getValue(catKey).second, "catKey" to catKey, "emoji" to emoji, "unit" to unit,
        "aliases" to aliases, "popular" to popular,
    )
}

internal class City(val id: Int, val name: String, val region: String, val country: String, val lat: Double, val lng: Double, val brands: List<String>) {
    fun json(): JsonObject = jo(
        "id" to id, "name" to name, "region" to region, "country" to country, "label" to "$name, $region",
        "storesLabel" to brands.joinToString(" · "),
        "supermarkets" to brands.map { jo("id" to BRANDS.indexOf(it) + 1, "name" to it) },
    )
}

internal class StoreLoc(val name: String, val lat: Double, val lng: Double)

private val CATS = mapOf(
    "fruit" to ("Frutas" to "Fruit"), "veg" to ("Verduras" to "Vegetables"), "dairy" to ("Lácteos" to "Dairy"),
    "meat" to ("Carnes" to "Meat"), "bakery" to ("Panadería" to "Bakery"), "drinks" to ("Bebidas" to "Drinks"),
    "grains" to ("Granos" to "Grains"), "pantry" to ("Despensa" to "Pantry"), "frozen" to ("Congelados" to "Frozen"),
    "cleaning" to ("Limpieza" to "Cleaning"), "personal" to ("Cuidado personal" to "Personal care"),
)

// id|name|nameEn|catKey|emoji|unit|base price USD|aliases|popular
internal val PRODUCTS: List<Product> = """
banana|Banana|Banana|fruit|🍌|lb|0.62|guineo,platano maduro|1
manzana|Manzana|Apple|fruit|🍎|lb|1.99||1
naranja|Naranja|Orange|fruit|🍊|lb|1.49||0
limon|Limón|Lime|fruit|🍋|each|0.35|lima|0
aguacate|Aguacate|Avocado|fruit|🥑|each|1.25|palta|1
fresa|Fresas|Strawberries|fruit|🍓|lb|3.49|fresa,strawberry|0
uva|Uvas|Grapes|fruit|🍇|lb|2.99|grape|0
pina|Piña|Pineapple|fruit|🍍|each|3.29||0
mango|Mango|Mango|fruit|🥭|each|1.29||0
tomate|Tomate|Tomato|veg|🍅|lb|1.79|tomatoes|1
cebolla|Cebolla|Onion|veg|🧅|lb|1.19||1
ajo|Ajo|Garlic|veg|🧄|each|0.69||0
papa|Papa|Potato|veg|🥔|lb|0.99|patata,potatoes|1
zanahoria|Zanahoria|Carrot|veg|🥕|lb|0.99||0
lechuga|Lechuga|Lettuce|veg|🥬|each|1.79||0
pimiento|Pimiento|Bell pepper|veg|🫑|each|1.09|aji|0
brocoli|Brócoli|Broccoli|veg|🥦|lb|2.29||0
pepino|Pepino|Cucumber|veg|🥒|each|0.79||0
cilantro|Cilantro|Cilantro|veg|🌿|bunch|0.89||0
espinaca|Espinaca|Spinach|veg|🥬|bag|2.99||0
leche|Leche|Milk|dairy|🥛|gal|3.89||1
huevos|Huevos|Eggs|dairy|🥚|dozen|3.49|huevo|1
queso|Queso|Cheese|dairy|🧀|lb|5.99||1
yogur|Yogur|Yogurt|dairy|🥣|32 oz|3.79|yogurt|0
mantequilla|Mantequilla|Butter|dairy|🧈|lb|4.99||0
crema-agria|Crema agria|Sour cream|dairy|🥛|16 oz|2.49||0
pollo|Pollo|Chicken|meat|🍗|lb|2.99|pechuga de pollo|1
carne-molida|Carne molida|Ground beef|meat|🥩|lb|5.49||1
bistec|Bistec|Steak|meat|🥩|lb|9.99||0
cerdo|Chuleta de cerdo|Pork chop|meat|🍖|lb|3.99|cerdo,pork|0
salmon|Salmón|Salmon|meat|🐟|lb|10.99||0
camarones|Camarones|Shrimp|meat|🦐|lb|8.99|camaron|0
jamon|Jamón|Ham|meat|🥓|lb|5.49||0
pan|Pan|Bread|bakery|🍞|loaf|2.99|pan de molde|1
tortillas|Tortillas|Tortillas|bakery|🫓|pack|2.49|tortilla|0
galletas|Galletas|Cookies|bakery|🍪|pack|3.49|galleta|0
agua|Agua|Water|drinks|💧|case|4.99|agua embotellada|1
jugo-naranja|Jugo de naranja|Orange juice|drinks|🧃|52 oz|3.99|jugo|0
cafe|Café|Coffee|drinks|☕|10 oz|7.49||1
refresco|Refresco|Soda|drinks|🥤|2 l|2.29|soda|0
cerveza|Cerveza|Beer|drinks|🍺|6 pack|8.99||0
arroz|Arroz|Rice|grains|🍚|5 lb|4.49||1
frijoles|Frijoles negros|Black beans|grains|🫘|15 oz|1.19|frijol,frijoles,beans|1
pasta|Pasta|Pasta|grains|🍝|16 oz|1.49|espagueti,spaghetti|0
avena|Avena|Oats|grains|🥣|42 oz|4.29||0
aceite-oliva|Aceite de oliva|Olive oil|pantry|🫒|17 oz|7.99|aceite|0
azucar|Azúcar|Sugar|pantry|🍬|4 lb|3.49||0
sal|Sal|Salt|pantry|🧂|26 oz|1.29||0
harina|Harina|Flour|pantry|🌾|5 lb|3.29||0
salsa-tomate|Salsa de tomate|Tomato sauce|pantry|🥫|15 oz|1.09||0
cereal|Cereal|Cereal|pantry|🥣|box|4.49||0
helado|Helado|Ice cream|frozen|🍨|1.5 qt|4.99||0
pizza|Pizza congelada|Frozen pizza|frozen|🍕|each|5.99|pizza|0
vegetales-congelados|Vegetales congelados|Frozen vegetables|frozen|🧊|16 oz|1.99||0
detergente|Detergente|Laundry detergent|cleaning|🧺|92 oz|11.99||1
papel-higienico|Papel higiénico|Toilet paper|cleaning|🧻|12 rolls|8.99||1
cloro|Cloro|Bleach|cleaning|🧴|121 oz|4.49|lejia|0
jabon-platos|Jabón de platos|Dish soap|cleaning|🧽|24 oz|2.99||0
champu|Champú|Shampoo|personal|🧴|12 oz|5.49|shampoo|0
pasta-dental|Pasta dental|Toothpaste|personal|🪥|4 oz|3.29||0
""".trim().lines().map { l ->
    val f = l.split("|")
    Product(f[0], f[1], f[2], f[3], f[4], f[5], f[6].toDouble(), f[7].split(",").filter { it.isNotBlank() }, f[8] == "1")
}

// A brand's shelf price is the product's base price times its factor.
internal val BRANDS = listOf("Publix", "Walmart", "Presidente", "H-E-B", "Hy-Vee")
internal val FACTORS = mapOf("publix" to 1.12, "walmart" to 0.9, "presidente" to 1.0, "heb" to 0.95, "hyvee" to 1.05)
internal val MIAMI_BRANDS = listOf("publix", "walmart", "presidente")

internal val CITIES = listOf(
    City(1, "Miami", "FL", "US", 25.7617, -80.1918, listOf("Publix", "Walmart", "Presidente")),
    City(2, "Hialeah", "FL", "US", 25.8576, -80.2781, listOf("Publix", "Walmart", "Presidente")),
    City(3, "Orlando", "FL", "US", 28.5383, -81.3792, listOf("Publix", "Walmart")),
    City(4, "Tampa", "FL", "US", 27.9506, -82.4572, listOf("Publix", "Walmart")),
    City(5, "Austin", "TX", "US", 30.2672, -97.7431, listOf("H-E-B", "Walmart")),
    City(6, "Houston", "TX", "US", 29.7604, -95.3698, listOf("H-E-B", "Walmart")),
    City(7, "Des Moines", "IA", "US", 41.5868, -93.6250, listOf("Hy-Vee", "Walmart")),
)

internal val STORES = listOf(
    StoreLoc("Publix Brickell", 25.7580, -80.1930), StoreLoc("Presidente Supermarket Little Havana", 25.7655, -80.2190),
    StoreLoc("Walmart Supercenter Miami", 25.7890, -80.2120), StoreLoc("Publix Coral Gables", 25.7490, -80.2600),
    StoreLoc("Walmart Supercenter Hialeah", 25.8600, -80.2900), StoreLoc("Presidente Supermarket Hialeah", 25.8520, -80.2760),
    StoreLoc("Publix Orlando", 28.5400, -81.3800), StoreLoc("Walmart Supercenter Orlando", 28.5200, -81.3700),
    StoreLoc("H-E-B Mueller", 30.2984, -97.7045), StoreLoc("Walmart Supercenter Austin", 30.2600, -97.7500),
    StoreLoc("Hy-Vee Des Moines", 41.5900, -93.6300),
)

internal fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase().trim()

internal fun alnum(s: String) = fold(s).replace(Regex("[^a-z0-9]"), "")

/** Brand key of a store or brand name, as the app's StoreBrand ids ("H-E-B" -> "heb"). */
internal fun brandKey(name: String): String = alnum(name).let { n -> FACTORS.keys.firstOrNull { it in n } ?: n }

/** Great-circle distance in meters. */
internal fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).let { it * it } +
        cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).let { it * it }
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

private fun variants(w: String) = setOf(w, w.removeSuffix("s"), w.removeSuffix("es"))

/** Catalog products named in free text (names, English names, aliases; plurals tolerated), longest names first. */
internal fun productsIn(text: String): List<Product> {
    val words = fold(text).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    val used = BooleanArray(words.size)
    val keys = PRODUCTS.flatMap { p -> (listOf(p.name, p.nameEn) + p.aliases).map { fold(it).split(" ") to p } }
        .sortedByDescending { it.first.size }
    val found = ArrayList<Pair<Int, Product>>()
    for ((key, p) in keys) for (i in 0..words.size - key.size) {
        if (key.indices.all { j -> !used[i + j] && (variants(words[i + j]) intersect variants(key[j])).isNotEmpty() }) {
            key.indices.forEach { used[i + it] = true }
            found += i to p
        }
    }
    return found.sortedBy { it.first }.map { it.second }.distinct()
}
