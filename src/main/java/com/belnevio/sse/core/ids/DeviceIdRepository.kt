/*
 * Maps each IDs value to the singleton IDeviceId object that produces that identifier, so callers
 * choose an id source by enum value instead of by class.
 */
package com.belnevio.sse.core.ids

object DeviceIdRepository: IDeviceIdRepository
{
    override fun get(
        id: IDs): IDeviceId
    {
        // The when has no else branch, so adding an IDs constant fails compilation until it is
        // mapped here.
        return when (id)
        {
            IDs.Android -> AndroidIdImpl
            IDs.Gsf -> GsfIdImpl
            IDs.Hardware -> HardwareIdImpl
            IDs.Anomaly -> AnomalyIdImpl
            IDs.Drm -> DrmIdImpl
            IDs.Resilient -> ResilientImpl
            IDs.Advertising -> AdvertisingIdImpl
            IDs.P2PAddressFromFileLoc -> P2PAddressFromFileImpl
            IDs.P2PAddressFromIpCmd -> P2PAddressFromIpCmdImpl
            IDs.P2PAddressFromOS -> P2PAddressFromOsImpl
            IDs.P2PAddressFromNetInterface -> P2PAddressFromNetImpl
        }
    }
}
