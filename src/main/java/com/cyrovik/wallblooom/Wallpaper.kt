package com.cyrovik.wallblooom

// type "phone" is a portrait 9:16 image; any other type, such as "desktop", is 16:9.
data class Wallpaper(
    val title: String,
    val image: String,
    val category: String,
    val type: String
)
