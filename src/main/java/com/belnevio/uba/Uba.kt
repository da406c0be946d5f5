package com.belnevio.uba

/** The user behaviour analytics the SDK hands out (app/payload/UbaClient). */
interface Uba
