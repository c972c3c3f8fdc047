/*
 * Computes a day's prayer times from latitude, longitude and timezone offset, and finds the next
 * prayer after a clock time. calculateSchedule turns the date into a Julian day and samples the
 * sun's declination and equation of time at an estimated hour for each prayer. It then solves for
 * the hour when the sun reaches that prayer's altitude and rounds it to minutes plus a per-prayer
 * offset. findNextPrayer scans one day's schedule in PrayerName order and falls back to the next
 * day's Subuh.
 */
package com.belnenia.shared

import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object PrayerCalculator {
    /**
     * Angles are depressions below the horizon: computeSunAngleTime negates their sine, so a
     * larger value puts the sun further down.
     */
    private const val SUNRISE_SUNSET_ANGLE = 0.833
    private const val FAJR_ANGLE = 20.0
    private const val ISHA_ANGLE = 18.0

    /**
     * isTomorrow is true only for the fallback to the next day's Subuh.
     */
    data class NextPrayerInfo(
        val prayer: PrayerName,
        val prayerTimeText: String,
        val secondsUntil: Int,
        val isTomorrow: Boolean,
    )

    fun calculateSchedule(date: LocalDate, settings: MosqueSettings): DailyPrayerSchedule {
        val timezoneOffsetHours = settings.timezoneOffsetHours
        val longitude = settings.longitude
        val latitude = settings.latitude

        /**
         * Subtracts longitude as a fraction of a day (106.8° east removes about 0.297), so the
         * hours added below are taken relative to the location's longitude.
         */
        val jdBase = julianDay(date.year, date.monthValue, date.dayOfMonth) - longitude / 360.0

        // Each prayer is evaluated at an approximate hour of the day (as a fraction of a Julian day)
        val subuhHour = computeSunAngleTime(
            julianPoint = jdBase + (5.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
            latitude = latitude,
            angleDegrees = FAJR_ANGLE,
            isMorning = true,
        )
        val syuruqHour = computeSunAngleTime(
            julianPoint = jdBase + (6.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
            latitude = latitude,
            angleDegrees = SUNRISE_SUNSET_ANGLE,
            isMorning = true,
        )
        val dzuhurHour = computeMidDay(
            julianPoint = jdBase + (12.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
        )
        val asharHour = computeAsrTime(
            julianPoint = jdBase + (15.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
            latitude = latitude,
            shadowFactor = 1.0,
        )
        val maghribHour = computeSunAngleTime(
            julianPoint = jdBase + (18.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
            latitude = latitude,
            angleDegrees = SUNRISE_SUNSET_ANGLE,
            isMorning = false,
        )
        val isyaHour = computeSunAngleTime(
            julianPoint = jdBase + (19.0 / 24.0),
            timezoneOffsetHours = timezoneOffsetHours,
            longitude = longitude,
            latitude = latitude,
            angleDegrees = ISHA_ANGLE,
            isMorning = false,
        )

        val subuhMin = subuhHour.toRoundedMinutes() + settings.offsets.subuh
        val syuruqMin = syuruqHour.toRoundedMinutes() + settings.offsets.syuruq
        val dzuhurMin = dzuhurHour.toRoundedMinutes() + settings.offsets.dzuhur
        val asharMin = asharHour.toRoundedMinutes() + settings.offsets.ashar
        val maghribMin = maghribHour.toRoundedMinutes() + settings.offsets.maghrib
        val isyaMin = isyaHour.toRoundedMinutes() + settings.offsets.isya

        return DailyPrayerSchedule(
            dateIso = date.toString(),
            hijriDate = HijriCalendar.fromGregorian(date, settings.hijriOffsetDays).formatIndonesian(),
            subuhMinute = subuhMin,
            syuruqMinute = syuruqMin,
            dzuhurMinute = dzuhurMin,
            asharMinute = asharMin,
            maghribMinute = maghribMin,
            isyaMinute = isyaMin,
        )
    }

    /**
     * Returns the first prayer, in enum declaration order and including Syuruq, whose time is
     * strictly after now, so a prayer at exactly now counts as passed. Example: now 04:30:00 is
     * 16200 s and Subuh at 275 min is 16500 s, giving 300 s.
     */
    fun findNextPrayer(now: LocalTime, todaySchedule: DailyPrayerSchedule, tomorrowSchedule: DailyPrayerSchedule): NextPrayerInfo {
        val nowSeconds = now.toSecondOfDay()
        PrayerName.entries.forEach { prayer ->
            val targetSeconds = todaySchedule.minuteFor(prayer) * 60
            if (targetSeconds > nowSeconds) {
                return NextPrayerInfo(
                    prayer = prayer,
                    prayerTimeText = DailyPrayerSchedule.formatMinute(todaySchedule.minuteFor(prayer)),
                    secondsUntil = targetSeconds - nowSeconds,
                    isTomorrow = false,
                )
            }
        }

        // All of today's prayers have passed; the next one is tomorrow's Subuh
        val tomorrowSubuhSec = tomorrowSchedule.subuhMinute * 60
        // Seconds left today plus tomorrow's Subuh: at 20:00 (72000 s) with Subuh at 275 min,
        // 86400 - 72000 + 16500 = 30900 s.
        val diffSeconds = (24 * 60 * 60) - nowSeconds + tomorrowSubuhSec
        return NextPrayerInfo(
            prayer = PrayerName.SUBUH,
            prayerTimeText = DailyPrayerSchedule.formatMinute(tomorrowSchedule.subuhMinute),
            secondsUntil = diffSeconds,
            isTomorrow = true,
        )
    }

    private data class SunPosition(
        val declinationDeg: Double,
        val equationOfTimeHours: Double,
    )

    /**
     * Solar noon in local clock hours: with offset 7 and longitude 106.8, 12 + 7 - 7.12 = 11.88
     * before subtracting the equation of time.
     */
    private fun computeMidDay(julianPoint: Double, timezoneOffsetHours: Double, longitude: Double): Double {
        val sunPos = sunPosition(julianPoint)
        val eqTime = sunPos.equationOfTimeHours
        return fixHour(12.0 + timezoneOffsetHours - (longitude / 15.0) - eqTime)
    }

    private fun computeSunAngleTime(
        julianPoint: Double,
        timezoneOffsetHours: Double,
        longitude: Double,
        latitude: Double,
        angleDegrees: Double,
        isMorning: Boolean,
    ): Double {
        val sunPos = sunPosition(julianPoint)
        val decl = sunPos.declinationDeg
        val noon = computeMidDay(julianPoint, timezoneOffsetHours, longitude)

        // Cosine of the hour angle at which the sun's altitude is minus angleDegrees. Where the
        // sun never gets that low, the value leaves -1..1 and is clamped, so the hour angle
        // becomes 0 or 12 hours instead of NaN.
        val cosArgument = (-sinDeg(angleDegrees) - (sinDeg(latitude) * sinDeg(decl))) / (cosDeg(latitude) * cosDeg(decl))
        // Converts degrees to hours at 15 degrees per hour.
        val hourAngle = acosDeg(cosArgument.coerceIn(-1.0, 1.0)) / 15.0

        return if (isMorning) {
            noon - hourAngle
        } else {
            noon + hourAngle
        }
    }

    private fun computeAsrTime(
        julianPoint: Double,
        timezoneOffsetHours: Double,
        longitude: Double,
        latitude: Double,
        shadowFactor: Double,
    ): Double {
        val sunPos = sunPosition(julianPoint)
        val decl = sunPos.declinationDeg
        val noon = computeMidDay(julianPoint, timezoneOffsetHours, longitude)

        // Altitude at which a shadow equals shadowFactor times the object's length plus its noon
        // shadow. It is negated because the formula below treats angles as depressions.
        val angle = -acotDeg(shadowFactor + tanDeg((latitude - decl).absoluteValue))
        val cosArgument = (-sinDeg(angle) - (sinDeg(latitude) * sinDeg(decl))) / (cosDeg(latitude) * cosDeg(decl))
        val hourAngle = acosDeg(cosArgument.coerceIn(-1.0, 1.0)) / 15.0

        return noon + hourAngle
    }

    // Approximate solar declination (degrees) and equation of time (hours) for a Julian day
    private fun sunPosition(julianPoint: Double): SunPosition {
        // Days since the J2000.0 epoch; g, q and l are the sun's mean anomaly, mean longitude and
        // ecliptic longitude, and e is the obliquity of the ecliptic, all in degrees.
        val d = julianPoint - 2451545.0
        val g = fixAngle(357.529 + (0.98560028 * d))
        val q = fixAngle(280.459 + (0.98564736 * d))
        val l = fixAngle(q + (1.915 * sinDeg(g)) + (0.020 * sinDeg(2.0 * g)))
        val e = 23.439 - (0.00000036 * d)

        val ra = atan2Deg(cosDeg(e) * sinDeg(l), cosDeg(l)) / 15.0
        // atan2 gives right ascension in -12..12 hours, so fixHour moves it into 0..24 before it
        // is subtracted from the mean longitude in hours.
        val eqt = (q / 15.0) - fixHour(ra)
        val decl = asinDeg(sinDeg(e) * sinDeg(l))

        return SunPosition(declinationDeg = decl, equationOfTimeHours = eqt)
    }

    /**
     * Julian day at 0h for a Gregorian date, where January and February count as months 13 and 14
     * of the previous year and b is the Gregorian correction. Example: 2000-01-01 gives y 1999, m
     * 13, b -13, and 2451544.5.
     */
    private fun julianDay(year: Int, month: Int, day: Int): Double {
        val y = if (month <= 2) year - 1 else year
        val m = if (month <= 2) month + 12 else month
        val a = floor(y / 100.0)
        val b = 2.0 - a + floor(a / 4.0)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /**
     * Rounding 23:59:45 gives 1440, which the final % 1440 turns into 0.
     */
    private fun Double.toRoundedMinutes(): Int = ((fixHour(this) * 60.0).roundToInt()) % 1440

    /**
     * Kotlin's % keeps the dividend's sign, so negative results are shifted up: -30 becomes 330.
     */
    private fun fixAngle(deg: Double): Double {
        val value = deg % 360.0
        return if (value < 0) value + 360.0 else value
    }

    private fun fixHour(hr: Double): Double {
        var value = hr % 24.0
        if (value < 0) value += 24.0
        return value
    }

    private fun sinDeg(d: Double): Double = sin(Math.toRadians(d))
    private fun cosDeg(d: Double): Double = cos(Math.toRadians(d))
    private fun tanDeg(d: Double): Double = tan(Math.toRadians(d))
    /**
     * Clamping keeps rounding error just outside -1..1 from producing NaN.
     */
    private fun asinDeg(x: Double): Double = Math.toDegrees(asin(x.coerceIn(-1.0, 1.0)))
    private fun acosDeg(x: Double): Double = Math.toDegrees(acos(x.coerceIn(-1.0, 1.0)))
    private fun atan2Deg(y: Double, x: Double): Double = Math.toDegrees(atan2(y, x))
    private fun acotDeg(x: Double): Double = Math.toDegrees(atan(1.0 / x))
}
