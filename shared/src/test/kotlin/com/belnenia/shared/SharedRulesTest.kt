/*
 * Checks the shared prayer-time rules on 1 March 2025 with Jakarta's preset coordinates and zone.
 * It covers schedule order, plausible hours, offsets added to raw times, next-prayer lookup across
 * midnight, minute formatting and Hijri conversion. Apart from the Hijri strings, it compares
 * derived values rather than exact minutes.
 */
package com.belnenia.shared

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedRulesTest {
    private val day = LocalDate.of(2025, 3, 1)
    private val jakarta = CityPresets.findById("jakarta")!!
    private val settings = MosqueSettings(
        cityId = jakarta.id, latitude = jakarta.latitude, longitude = jakarta.longitude,
        timezoneOffsetHours = jakarta.timezoneOffsetHours
    )

    @Test fun scheduleIsInDayOrderAtPlausibleHoursWithOffsetsAdded() {
        val schedule = PrayerCalculator.calculateSchedule(day, settings)
        val minutes = PrayerName.entries.map { schedule.minuteFor(it) }
        // Sorting must leave the list unchanged, so each time in PrayerName.entries order is at or
        // after the one before.
        assertEquals(minutes.sorted(), minutes)
        assertTrue(schedule.subuhMinute / 60 == 4)
        assertTrue(schedule.dzuhurMinute in 11 * 60 + 45..12 * 60 + 15)
        assertTrue(schedule.maghribMinute / 60 == 18)
        assertEquals("2025-03-01", schedule.dateIso)

        // Zero offsets give the raw times. Each difference must therefore equal the configured
        // offset: 2 minutes for every prayer but Syuruq, which is 0.
        val raw = PrayerCalculator.calculateSchedule(day, settings.copy(offsets = PrayerOffsets(0, 0, 0, 0, 0, 0)))
        PrayerName.entries.forEach {
            assertEquals(it.name, settings.offsets.forPrayer(it), schedule.minuteFor(it) - raw.minuteFor(it))
        }
        // An eastern (WITA) city prays earlier in UTC terms but the offset puts its clock an hour ahead.
        val makassar = CityPresets.findById("makassar")!!
        val east = PrayerCalculator.calculateSchedule(day, settings.copy(latitude = makassar.latitude,
            longitude = makassar.longitude, timezoneOffsetHours = makassar.timezoneOffsetHours))
        assertTrue(east.dzuhurMinute in 11 * 60 + 45..12 * 60 + 30)
    }

    @Test fun nextPrayerIsLaterTodayOrTomorrowsSubuh() {
        val today = PrayerCalculator.calculateSchedule(day, settings)
        val tomorrow = PrayerCalculator.calculateSchedule(day.plusDays(1), settings)

        val morning = PrayerCalculator.findNextPrayer(LocalTime.of(10, 0), today, tomorrow)
        assertEquals(PrayerName.DZUHUR, morning.prayer)
        assertFalse(morning.isTomorrow)
        // At 10:00 the wait is Dzuhur's minute of the day times 60, minus 36000 seconds.
        assertEquals(today.dzuhurMinute * 60 - 10 * 3600, morning.secondsUntil)
        assertEquals(DailyPrayerSchedule.formatMinute(today.dzuhurMinute), morning.prayerTimeText)

        // A prayer at exactly now is already past.
        val atDzuhur = LocalTime.of(today.dzuhurMinute / 60, today.dzuhurMinute % 60)
        assertEquals(PrayerName.ASHAR, PrayerCalculator.findNextPrayer(atDzuhur, today, tomorrow).prayer)

        val night = PrayerCalculator.findNextPrayer(LocalTime.of(23, 0), today, tomorrow)
        assertEquals(PrayerName.SUBUH, night.prayer)
        assertTrue(night.isTomorrow)
        // At 23:00 one hour is left until midnight, so the wait is 3600 seconds plus tomorrow's
        // Subuh minute in seconds.
        assertEquals(3600 + tomorrow.subuhMinute * 60, night.secondsUntil)
    }

    @Test fun formatMinuteWrapsIntoOneDay() {
        assertEquals("04:05", DailyPrayerSchedule.formatMinute(245))
        // -30 wraps back to 23:30 and 1500 (25 hours) forward to 01:00.
        assertEquals("23:30", DailyPrayerSchedule.formatMinute(-30))
        assertEquals("01:00", DailyPrayerSchedule.formatMinute(1500))
    }

    @Test fun hijriDateFollowsGregorianAndOffset() {
        assertEquals("1 Ramadhan 1446 H", HijriCalendar.fromGregorian(day, 0).formatIndonesian())
        assertEquals("1 Syawal 1446 H", HijriCalendar.fromGregorian(day, 29).formatIndonesian())
        // The day before, with offset 1, lands on the same Hijri date as 1 March with offset 0.
        assertEquals("1 Ramadhan 1446 H", PrayerCalculator.calculateSchedule(day.minusDays(1), settings.copy(hijriOffsetDays = 1)).hijriDate)
    }
}
