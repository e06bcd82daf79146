/*
 * Declares the common contract for one BLE connection to a peer: a lifecycle State, a PeerInfo
 * naming the peer by UUID, id and attributes, and send, recv, close and abort supplied by
 * subclasses. destruct runs abort, and connect and accept return false unless a subclass overrides
 * them.
 */
package jp.obririx.peerlink.ble;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

public abstract class BluetoothLowEnergySocket implements Closeable {

	public enum State {
		OPEN,		// Open.
		CONNECTING,	// 接続中.
		ESTABLISHED,	// 接続済み.
		CLOSING,		// 切断中.
		CLOSED;		// 切断済み.
	}
	
	/**
	 *	Peer informations.
	 */
	public static class PeerInfo {
		// Members.
		private UUID mUuid = null;
		private String mId = null;
		private Map mAttribute = null;
		
		public PeerInfo(UUID uuid, String id, Map attribute) {
            mUuid = uuid;
            mId = id;
            mAttribute = attribute;
        }

		public UUID getUuid() {
			return mUuid;
		}

		public String getId() {
			return mId;
		}

		public Map getAttribute() {
			return mAttribute;
		}

		@Override
		public boolean equals(Object object) {
		    // Null gives false; another PeerInfo matches when each field is null on both sides or
		    // equal; any other object falls back to identity.
		    if (object == null) {
		    	return false;
		    }
		    
		    if (object instanceof PeerInfo) {
			    PeerInfo other = (PeerInfo)object;

			    return (mUuid == null ? other.mUuid == null : mUuid.equals(other.mUuid)) && (mId == null ? other.mId == null : mId.equals(other.mId)) && (mAttribute == null ? other.mAttribute == null : mAttribute.equals(other.mAttribute));
		    }
		        
		    return super.equals(object);
		}

		@Override
		public int hashCode() {
			// Sums the field hashes with null counted as 0, so PeerInfo values that are equal
			// under equals hash alike.
			int hash = 0;
			hash += (mUuid == null ? 0 : mUuid.hashCode());
			hash += (mId == null ? 0 : mId.hashCode());
			hash += (mAttribute == null ? 0 : mAttribute.hashCode());
			return hash;
		}
    }

	@Override
	public abstract void close();
	
	public void destruct() {
		// Ends the connection through the subclass's abort rather than close.
		abort();
	}
	
	public abstract State getState();
	public abstract PeerInfo getPeerInfo();
	
	protected abstract void abort();
	
	public boolean connect() {
		return false;
	}
	
	public boolean accept() {
		return false;
	}
	
	public abstract boolean send(byte[] data);
	
	public abstract byte[] recv();
}
