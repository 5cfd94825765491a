package com.cynovio.holmes.commons.util.collection

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Groups items by how their date stands to today: today, earlier or later this week, last or
 * next week, earlier or later this month, otherwise by month and year (e.g. "March_2024").
 * Items without a date go to the not-set group. Groups keep the order in which the (already
 * sorted) items first reach them, and items keep their order inside a group. Group names may
 * hold "_" where the caller shows a space.
 */
class GroupByDateUtility<T> {

    private var todayGroupName = "Today"
    private var earlierThisWeekGroupName = "Earlier_this_week"
    private var laterThisWeekGroupName = "Later_this_week"
    private var lastWeekGroupName = "Last_week"
    private var nextWeekGroupName = "Next_week"
    private var earlierThisMonthGroupName = "Earlier_this_month"
    private var laterThisMonthGroupName = "Later_this_month"
    private var notSetGroupName = "Not_set"

    fun setTodayGroupName(name: String) = apply { todayGroupName = name }

    fun setEarlierThisWeekGroupName(name: String) = apply { earlierThisWeekGroupName = name }

    fun setLaterThisWeekGroupName(name: String) = apply { laterThisWeekGroupName = name }

    fun setLastWeekGroupName(name: String) = apply { lastWeekGroupName = name }

    fun setNextWeekGroupName(name: String) = apply { nextWeekGroupName = name }

    fun setEarlierThisMonthGroupName(name: String) = apply { earlierThisMonthGroupName = name }

    fun setLaterThisMonthGroupName(name: String) = apply { laterThisMonthGroupName = name }

    fun setNotSetGroupName(name: String) = apply { notSetGroupName = name }

    /**
     * @param dateTransformer gives the date an item is grouped by, or null when it has none.
     */
    fun groupByDate(items: Collection<T>, dateTransformer: Transformer<Date, T>): Map<String, List<T>> {
        val groups = LinkedHashMap<String, MutableList<T>>()
        val today = startOfDay(Date())
        for (item in items) {
            val date = dateTransformer.transform(item)
            val groupName = if (date == null) notSetGroupName else groupNameOf(startOfDay(date), today)
            groups.getOrPut(groupName) { ArrayList() }.add(item)
        }
        return groups
    }

    private fun groupNameOf(day: Calendar, today: Calendar): String {
        if (day.timeInMillis == today.timeInMillis) {
            return todayGroupName
        }
        val before = day.before(today)
        val weekStart = startOfWeek(today)
        val nextWeekStart = (weekStart.clone() as Calendar).apply { add(Calendar.WEEK_OF_YEAR, 1) }
        val lastWeekStart = (weekStart.clone() as Calendar).apply { add(Calendar.WEEK_OF_YEAR, -1) }
        val weekAfterNextStart = (weekStart.clone() as Calendar).apply { add(Calendar.WEEK_OF_YEAR, 2) }
        return when {
            !day.before(weekStart) && day.before(nextWeekStart) ->
                if (before) earlierThisWeekGroupName else laterThisWeekGroupName
            !day.before(lastWeekStart) && day.before(weekStart) -> lastWeekGroupName
            !day.before(nextWeekStart) && day.before(weekAfterNextStart) -> nextWeekGroupName
            day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.MONTH) == today.get(Calendar.MONTH) ->
                if (before) earlierThisMonthGroupName else laterThisMonthGroupName
            else -> SimpleDateFormat("MMMM_yyyy", Locale.getDefault()).format(day.time)
        }
    }

    private fun startOfDay(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    private fun startOfWeek(day: Calendar): Calendar {
        val calendar = day.clone() as Calendar
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.firstDayOfWeek) {
            calendar.add(Calendar.DATE, -1)
        }
        return calendar
    }
}
