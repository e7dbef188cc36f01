/*
 * Orders import records by date, oldest first.
 */
package com.ixdafen.kaikou.profile

object ProfileImportRecordDateComparator : Comparator<ProfileImportRecord> {
    override fun compare(a: ProfileImportRecord, b: ProfileImportRecord): Int = a.date.compareTo(b.date)
}
