package com.example.royalspur.ui

import com.example.royalspur.model.Service

class SessionDetailsActivityRenderFilteredServicesInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Service).name, (b as Service).name)
    }
}
