/*
 * Declares an empty package-private class with no members.
 */
package com.calvovia.mqbt.settings;

class IniPlaceholder
{
}
