/*
 * Sorts reflected methods alphabetically by name, using natural String order.
 */
package com.beltavik.enhance.xposed

import java.lang.reflect.Method

// Orders methods by name.
class MethodNameComparator : Comparator<Method> {
    override fun compare(o1: Method, o2: Method): Int {
        return compareValues(o1.name, o2.name)
    }
}
