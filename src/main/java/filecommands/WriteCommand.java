package filecommands;

import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.controller.OperationException;
import app.controller.ResponseBuilder;
import app.controller.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;

import push.bridge.ByteCodec;
import codec.DecodeException;
import app.bridge.LcTypes;

/**
 * <b> WriteCommand </b>
 * <br>
 * <br> Implements the LC_WRITE command as JSONOBject and returns result as another JSONObject
 * <br> This class contains one method for the public:
 * <li> <code>write</code> handling an write command
 * 
 * 
 *
 */
public class WriteCommand extends FileCommandUtils {

	/**
	 * Public method handling the write command
	 * 
	 * @param commandRequest
	 * @param readerDriver
	 * @param contextManager
	 * @param connectionContext
	 * @return JSONObject with operation result
	 */
	public static JSONObject write(JSONObject commandRequest, ReaderDriver readerDriver, ContextManager contextManager, ConnectionContext connectionContext) {
		JSONObject response = null;
		try {
			try {
				FileId fileId = FileId.fromJson(commandRequest.getJSONObject("fileName"));
				byte[] data = ByteCodec.decode(commandRequest.getString("data"));
				// The precondition is checked only when decoding yields a non-empty byte array.
				String _precondition = commandRequest.optString("precondition");
				byte[] precondition = ByteCodec.decode(_precondition);
				// The length comes from the decoded data, so the data must be at least 16 bytes
				// and a multiple of 16.
				long dataLength = data.length;
				long dataOffset = commandRequest.getLong("dataOffset");

				// Only the single target file is claimed, with the RW key type.
				connectionContext.setSingleTicket(fileId);
				connectionContext.setKeyType(LcTypes.KeyType.eLC_KeyType_RW);
				if (!contextManager.waitForContext(connectionContext, 0)) {
					throw new OperationException(StatusCode.GENERAL_ERROR, "File not accessable");
				}
				
				// The file is opened and its range and precondition are checked once the ticket
				// is held, so no other writer changes it in between.
				SecureFile sf = FileCommandUtils.openFile(fileId, readerDriver);
				long fileSize = sf.getPhysicalSize();
				checkDataRange(dataLength, dataOffset, fileSize);
				
				if (precondition != null && precondition.length > 0 && !readerDriver.verifyPrecondition(sf.getPrecondition(), precondition) ) {
					throw new OperationException(StatusCode.FILE_WRONG_PRECONDITION, sf.getPrecondition());
				}
				try {
					// The write runs without begin or commit here, and any failure is reported as
					// FILE_SAVE_ERROR.
					readerDriver.writeFileData(sf, dataOffset, data);
				} catch (Exception e) {
					throw new OperationException(StatusCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
				}

				response = ResponseBuilder.buildSuccess("LC_WRITE");
				// Returns the file's precondition read after the write.
				response.put("precondition", ByteCodec.encode(sf.getPrecondition()));
			} catch (JSONException | DecodeException e) {
				throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
			}
		} catch (Exception e) {
			response = ResponseBuilder.buildError("LC_WRITE", e);
		}
		return response;
	}
}
