/*
 * Orders profile import records by date, earliest first, using compareValues on each record's
 * date.
 */
package com.ixdafen.kaikou.ui

import com.ixdafen.kaikou.profile.ProfileImportRecord

private class ProfileRecordDateComparator : java.util.Comparator<ProfileImportRecord> {
    override fun compare(a: ProfileImportRecord, b: ProfileImportRecord): Int =
        compareValues(a.date, b.date)
}
