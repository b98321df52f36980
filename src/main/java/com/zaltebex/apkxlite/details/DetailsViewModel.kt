/*
 * Declares DetailsViewModel as an empty class with no properties or methods.
 */
package com.zaltebex.apkxlite.details

class DetailsViewModel
