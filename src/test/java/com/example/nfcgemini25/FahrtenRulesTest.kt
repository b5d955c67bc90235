/*
 * Tests three trip helpers without any screen: the trip cost from a rate table, the end date of a
 * trip that runs past midnight, and the address alias store, which needs the application context.
 */
package com.example.nfcgemini25

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FahrtenRulesTest {
    private val rates = listOf(
        FahrtenRateRow("Traktor Fendt", FahrtenRateTyp.ZUGGERAET, 40.0),
        FahrtenRateRow("Mannstunde Agrar", FahrtenRateTyp.MANNSTUNDE, 20.0),
    )

    @Test
    fun costCountsOnlyTheRatesThatExist() {
        // The expected 60 and 30 are the rates 40 and 20 times 90/60, so the duration counts in
        // minutes and may use a decimal comma. Güllefass has no rate row, so its part is null, and
        // gesamt is 60 + 30.
        val cost = FahrtenRatesRepository.computeTripCost(rates, "Traktor Fendt", "Güllefass", "90,0", "Agrar")!!
        assertEquals(FahrtenTripCost(60.0, null, 30.0), cost)
        assertEquals(90.0, cost.gesamt!!, 0.0)
        assertEquals(60.0, FahrtenRatesRepository.computeTripCost(rates, "Traktor Fendt", "", "90", "Forst")!!.gesamt!!, 0.0)
        // A machine without a rate, a zero duration or an empty duration each make the whole
        // result null.
        assertNull(FahrtenRatesRepository.computeTripCost(rates, "Unimog", "Güllefass", "90", ""))
        assertNull(FahrtenRatesRepository.computeTripCost(rates, "Traktor Fendt", "", "0,0", "Agrar"))
        assertNull(FahrtenRatesRepository.computeTripCost(rates, "Traktor Fendt", "", "", "Agrar"))
        assertEquals("1.234,50 €", FahrtenRatesRepository.formatMoney(1234.5))
    }

    @Test
    fun endDateMovesToTheNextDayPastMidnight() {
        // 00:15 lies before 23:30, so the end falls on the next day, and it is written with a
        // four-digit year.
        assertEquals("01.01.2027", FahrtenDateUtils.computeEndDateStorage("31.12.26", "23:30", "00:15"))
        assertEquals("31.12.2026", FahrtenDateUtils.computeEndDateStorage("31.12.2026", "08:00", "08:00"))
        // A start hour without a leading zero leaves the end on the start day, just as equal times
        // do.
        assertEquals("31.12.2026", FahrtenDateUtils.computeEndDateStorage("31.12.2026", "9:00", "08:00"))
        // An unreadable date gives an empty end date, but formatStoredDate returns it unchanged.
        assertEquals("", FahrtenDateUtils.computeEndDateStorage("irgendwann", "23:30", "00:15"))
        assertEquals("irgendwann", FahrtenDateUtils.formatStoredDate("irgendwann", true))
    }

    @Test
    fun addressesWithoutAliasShowThemselves() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Hofweg 1", FahrtenAddressAliasStore.displayAddress(app, "Hofweg 1"))
        // Key and alias are both trimmed, and semicolons become commas. Lookups match the exact
        // spelling only, and a blank alias deletes the entry.
        FahrtenAddressAliasStore.setAlias(app, " Hofweg 1 ", " Hof;Stall ")
        assertEquals("Hof,Stall", FahrtenAddressAliasStore.displayAddress(app, "Hofweg 1"))
        assertEquals("hofweg 1", FahrtenAddressAliasStore.displayAddress(app, "hofweg 1"))
        assertEquals("  ", FahrtenAddressAliasStore.displayAddress(app, "  "))
        FahrtenAddressAliasStore.setAlias(app, "Hofweg 1", "   ")
        assertNull(FahrtenAddressAliasStore.getAlias(app, "Hofweg 1"))
    }
}
