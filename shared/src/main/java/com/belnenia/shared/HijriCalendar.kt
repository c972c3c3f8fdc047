/*
 * Turns a Gregorian date, shifted by offsetDays, into day, month and year in java.time's
 * HijrahDate chronology, and prints it with Indonesian month names. Month is 1-based, hence
 * MONTHS[month - 1].
 */
package com.belnenia.shared

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

/** A Hijri (Umm al-Qura, as java.time's HijrahDate) date; offsetDays shifts it for local sighting. */
data class HijriCalendar(val day: Int, val month: Int, val year: Int) {

    /** e.g. "1 Ramadhan 1446 H". */
    fun formatIndonesian(): String = "$day ${MONTHS[month - 1]} $year H"

    companion object {
        private val MONTHS = listOf(
            "Muharram", "Safar", "Rabiul Awal", "Rabiul Akhir", "Jumadil Awal", "Jumadil Akhir",
            "Rajab", "Sya'ban", "Ramadhan", "Syawal", "Dzulqa'dah", "Dzulhijjah"
        )

        fun fromGregorian(date: LocalDate, offsetDays: Int): HijriCalendar {
            // The shift is in whole days before converting; a date outside HijrahDate's supported
            // range throws DateTimeException.
            val hijrah = HijrahDate.from(date.plusDays(offsetDays.toLong()))
            return HijriCalendar(
                day = hijrah.get(ChronoField.DAY_OF_MONTH),
                month = hijrah.get(ChronoField.MONTH_OF_YEAR),
                year = hijrah.get(ChronoField.YEAR)
            )
        }
    }
}
