/*
 * Holds a fixed, in-memory list of Indonesian cities, each with an id, display name, province,
 * coordinates and a UTC offset, and lets callers look one up by id. The object builds the list
 * once, when it is first used, and never changes it afterwards. Callers can either show or iterate
 * the whole list or resolve a stored id back to its entry through the lookup function; no other
 * state is kept.
 */
package com.belnenia.shared

/**
 * Static catalog of curated city presets.
 *
 * Timezone offsets match Indonesian time zones (no DST).
 */
object CityPresets {

    /**
     * The 37 entries are grouped by region in the order shown, and that order is the order callers
     * see when they iterate the list. Every id is lowercase and unique, and the lookup depends on
     * that, since it returns the first match. An id is not always the display name: Surakarta uses
     * "solo", Banda Aceh uses "aceh" and Bandar Lampung uses "lampung", so anything persisted
     * should store the id rather than the name. Coordinates are decimal degrees, with south
     * latitudes negative; Jakarta's -6.2088 is south of the equator and Medan's 3.5952 is north,
     * and every longitude here is east and positive. Offsets are whole hours held as Double, for
     * example 7.0 for Jakarta and 9.0 for Jayapura. Within Kalimantan the offset differs by city:
     * Pontianak is 7.0 while Banjarmasin is 8.0.
     */
    val cities: List<CityPreset> = listOf(
        // --- Jawa (WIB, UTC+7) ---
        CityPreset(id = "jakarta", name = "Jakarta", province = "DKI Jakarta", latitude = -6.2088, longitude = 106.8456, timezoneOffsetHours = 7.0),
        CityPreset(id = "bandung", name = "Bandung", province = "Jawa Barat", latitude = -6.9175, longitude = 107.6191, timezoneOffsetHours = 7.0),
        CityPreset(id = "bekasi", name = "Bekasi", province = "Jawa Barat", latitude = -6.2383, longitude = 106.9756, timezoneOffsetHours = 7.0),
        CityPreset(id = "bogor", name = "Bogor", province = "Jawa Barat", latitude = -6.5971, longitude = 106.8060, timezoneOffsetHours = 7.0),
        CityPreset(id = "depok", name = "Depok", province = "Jawa Barat", latitude = -6.4025, longitude = 106.7942, timezoneOffsetHours = 7.0),
        CityPreset(id = "tangerang", name = "Tangerang", province = "Banten", latitude = -6.1783, longitude = 106.6319, timezoneOffsetHours = 7.0),
        CityPreset(id = "serang", name = "Serang", province = "Banten", latitude = -6.1104, longitude = 106.1640, timezoneOffsetHours = 7.0),
        CityPreset(id = "semarang", name = "Semarang", province = "Jawa Tengah", latitude = -6.9667, longitude = 110.4167, timezoneOffsetHours = 7.0),
        CityPreset(id = "solo", name = "Surakarta (Solo)", province = "Jawa Tengah", latitude = -7.5755, longitude = 110.8243, timezoneOffsetHours = 7.0),
        CityPreset(id = "yogyakarta", name = "Yogyakarta", province = "DI Yogyakarta", latitude = -7.7956, longitude = 110.3695, timezoneOffsetHours = 7.0),
        CityPreset(id = "surabaya", name = "Surabaya", province = "Jawa Timur", latitude = -7.2575, longitude = 112.7521, timezoneOffsetHours = 7.0),
        CityPreset(id = "malang", name = "Malang", province = "Jawa Timur", latitude = -7.9666, longitude = 112.6326, timezoneOffsetHours = 7.0),
        CityPreset(id = "kediri", name = "Kediri", province = "Jawa Timur", latitude = -7.8166, longitude = 112.0114, timezoneOffsetHours = 7.0),

        // --- Sumatera (WIB, UTC+7) ---
        CityPreset(id = "aceh", name = "Banda Aceh", province = "Aceh", latitude = 5.5483, longitude = 95.3238, timezoneOffsetHours = 7.0),
        CityPreset(id = "medan", name = "Medan", province = "Sumatera Utara", latitude = 3.5952, longitude = 98.6722, timezoneOffsetHours = 7.0),
        CityPreset(id = "padang", name = "Padang", province = "Sumatera Barat", latitude = -0.9471, longitude = 100.4172, timezoneOffsetHours = 7.0),
        CityPreset(id = "pekanbaru", name = "Pekanbaru", province = "Riau", latitude = 0.5071, longitude = 101.4478, timezoneOffsetHours = 7.0),
        CityPreset(id = "batam", name = "Batam", province = "Kepulauan Riau", latitude = 1.0456, longitude = 104.0305, timezoneOffsetHours = 7.0),
        CityPreset(id = "jambi", name = "Jambi", province = "Jambi", latitude = -1.6101, longitude = 103.6131, timezoneOffsetHours = 7.0),
        CityPreset(id = "palembang", name = "Palembang", province = "Sumatera Selatan", latitude = -2.9761, longitude = 104.7754, timezoneOffsetHours = 7.0),
        CityPreset(id = "bengkulu", name = "Bengkulu", province = "Bengkulu", latitude = -3.8004, longitude = 102.2655, timezoneOffsetHours = 7.0),
        CityPreset(id = "lampung", name = "Bandar Lampung", province = "Lampung", latitude = -5.4292, longitude = 105.2610, timezoneOffsetHours = 7.0),

        // --- Bali / NTB / NTT (WITA, UTC+8) ---
        CityPreset(id = "denpasar", name = "Denpasar", province = "Bali", latitude = -8.6705, longitude = 115.2126, timezoneOffsetHours = 8.0),
        CityPreset(id = "mataram", name = "Mataram", province = "Nusa Tenggara Barat", latitude = -8.5833, longitude = 116.1167, timezoneOffsetHours = 8.0),
        CityPreset(id = "kupang", name = "Kupang", province = "Nusa Tenggara Timur", latitude = -10.1772, longitude = 123.6070, timezoneOffsetHours = 8.0),

        // --- Kalimantan (WITA/WIB split) ---
        CityPreset(id = "pontianak", name = "Pontianak", province = "Kalimantan Barat", latitude = -0.0263, longitude = 109.3425, timezoneOffsetHours = 7.0),
        CityPreset(id = "palangkaraya", name = "Palangka Raya", province = "Kalimantan Tengah", latitude = -2.2136, longitude = 113.9108, timezoneOffsetHours = 7.0),
        CityPreset(id = "banjarmasin", name = "Banjarmasin", province = "Kalimantan Selatan", latitude = -3.3194, longitude = 114.5908, timezoneOffsetHours = 8.0),
        CityPreset(id = "balikpapan", name = "Balikpapan", province = "Kalimantan Timur", latitude = -1.2379, longitude = 116.8529, timezoneOffsetHours = 8.0),
        CityPreset(id = "samarinda", name = "Samarinda", province = "Kalimantan Timur", latitude = -0.5022, longitude = 117.1536, timezoneOffsetHours = 8.0),

        // --- Sulawesi (WITA, UTC+8) ---
        CityPreset(id = "makassar", name = "Makassar", province = "Sulawesi Selatan", latitude = -5.1477, longitude = 119.4327, timezoneOffsetHours = 8.0),
        CityPreset(id = "kendari", name = "Kendari", province = "Sulawesi Tenggara", latitude = -3.9985, longitude = 122.5129, timezoneOffsetHours = 8.0),
        CityPreset(id = "palu", name = "Palu", province = "Sulawesi Tengah", latitude = -0.8917, longitude = 119.8707, timezoneOffsetHours = 8.0),
        CityPreset(id = "manado", name = "Manado", province = "Sulawesi Utara", latitude = 1.4748, longitude = 124.8421, timezoneOffsetHours = 8.0),
        CityPreset(id = "gorontalo", name = "Gorontalo", province = "Gorontalo", latitude = 0.5435, longitude = 123.0568, timezoneOffsetHours = 8.0),

        // --- Maluku / Papua (WIT, UTC+9) ---
        CityPreset(id = "ambon", name = "Ambon", province = "Maluku", latitude = -3.6954, longitude = 128.1814, timezoneOffsetHours = 9.0),
        CityPreset(id = "jayapura", name = "Jayapura", province = "Papua", latitude = -2.5916, longitude = 140.6690, timezoneOffsetHours = 9.0)
    )

    /**
     * Scans the list from the start and returns the first entry whose id equals the argument
     * exactly, or null when none matches. The comparison is case-sensitive, so "Jakarta" returns
     * null while "jakarta" finds the entry. With 37 entries the linear scan costs little, but a
     * new entry that reuses an existing id would never be returned, because the earlier entry is
     * always found first.
     */
    fun findById(id: String): CityPreset? = cities.find { it.id == id }
}
