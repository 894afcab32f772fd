/*
 * An event with source 0, with no type and no initial data.
 */
package app.event

class StatisticEvent: Event(0) {
}
