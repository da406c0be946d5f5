package com.belnevio.sse.core.ids

interface IDeviceIdRepository {
    operator fun get(id: IDs): IDeviceId
}
