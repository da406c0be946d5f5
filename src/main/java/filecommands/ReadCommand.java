/*
 * Handles a read request. It parses the main file id and the file entries, then holds read-only
 * context over every listed file. Each file is opened, its range is checked, and its metadata and
 * the requested data slice are added to the response fileList. Any failure replaces the whole
 * response with an error. Entries come out in HashMap iteration order, which need not match the
 * request order.
 */
package filecommands;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.controller.OperationException;
import app.controller.ResponseBuilder;
import app.controller.StatusCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.FileId;
import sdk.model.RfInterfaces;
import securefile.ReaderDriver;
import securefile.SecureFile;

import push.bridge.ByteCodec;
import app.bridge.LcTypes;

/**
 * <b> ReadCommand </b>
 * <br>
 * <br> Implements the LC_READ_2 command as JSONOBject and returns result as another JSONObject
 * <br> This class contains one method for the public:
 * <li> <code>read</code> handling an read command
 * <br>
  * 
 *
 */
public class ReadCommand extends FileCommandUtils {
	private static JSONObject fileToJson(SecureFile sf, FileId mainFileName, long dataOffset, long dataLength) throws OperationException {

		JSONObject result = new JSONObject();
		try {
			// Only files whose owner equals the main file id are serialized; any other owner fails
			// the request with INVALID_MAIN_OR_SUBFILE_USAGE.
			if (!sf.getOwner().equals(mainFileName)) {
				throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, sf.getFileName().toBytes());
			}

			int rfFlags = sf.getRfFlags();
			// Bit 0 and bit 1 of rfFlags give the two booleans. For example, rfFlags 2 gives false
			// and true, and rfFlags 3 gives true and true.
			RfInterfaces rfInter = new RfInterfaces((rfFlags & 1) == 1, (rfFlags & 2) == 2);
			result.put("fileName", FileId.toJson(sf.getFileName()));
			result.put("fileType", sf.getFileType());
			result.put("fileSize", sf.getFileSize());
			result.put("rfInterfaces", RfInterfaces.toJson(rfInter));
			result.put("keyDeriveInfo", ByteCodec.encode(sf.getKeyDeriveInfo()));
			result.put("keyK2EHash", ByteCodec.encode(sf.getKeyE()));
			result.put("keyK2ROHash", ByteCodec.encode(sf.getKeyK2Ro()));
			result.put("keyK2RWHash", ByteCodec.encode(sf.getKeyK2Rw()));
			result.put("keyK2WOHash", ByteCodec.encode(sf.getKeyK2Wo()));
			// The offset and length were already range-checked by the caller against the physical
			// size.
			result.put("data", ByteCodec.encode(sf.readData(dataOffset, dataLength)));
			result.put("precondition", ByteCodec.encode(sf.getPrecondition()));
		} catch (OperationException e) {
			throw e;
		} catch (Exception e) {
			throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
		}

		return result;
	}

	public static JSONObject read(JSONObject commandRequest, ReaderDriver readerDriver, ContextManager contextManager, ConnectionContext connectionContext) {
		JSONObject response = null;
		JSONArray array = new JSONArray(); 
		try {
			try {
				// collect parameter object
				FileId mainFileName = FileId.fromJson(commandRequest.getJSONObject("mainFileName"));				
				HashMap<FileId, JSONObject> fileList = FileCommandUtils.parseFileList(commandRequest);
				if (fileList == null) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, "no file list");
				}
				if (fileList.size() < 1) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, "empty fileList");
				}
				// The tickets cover all listed files, so the wait below covers the whole set.
				connectionContext.setTickets(new LinkedList<FileId>(fileList.keySet()));
				connectionContext.setKeyType(LcTypes.KeyType.eLC_KeyType_RO);
				if (!contextManager.waitForContext(connectionContext, 0)) {
					throw new OperationException(StatusCode.GENERAL_ERROR, "File not accessible");
				}		

				for(Map.Entry<FileId, JSONObject> entry : fileList.entrySet()) {
					FileId fileId = entry.getKey();
					JSONObject file = entry.getValue();
					// The values are read as int before widening, so a value outside int range
					// raises JSONException, which becomes INVALID_PARAMETER.
					long dataLength = (long) file.getInt("dataLength");
					long dataOffset = (long) file.getInt("dataOffset");

					SecureFile sf = FileCommandUtils.openFile(fileId, readerDriver);
					// The range is validated before any data is read.
					checkDataRange(dataLength, dataOffset, sf.getPhysicalSize());

					JSONObject responseFile = fileToJson(sf, mainFileName, dataOffset, dataLength);
					array.put(responseFile);
				}

				// build result
				response = ResponseBuilder.buildSuccess("LC_READ_2");
				// The success response is built only after every file succeeded, so partial
				// results are never returned.
				response.put("fileList", array);
			} catch (JSONException e) {
				throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
			}
		} catch (Exception e) {
			// Any failure, including one partway through the loop, discards the collected array.
			response = ResponseBuilder.buildError("LC_READ_2", e);
		}
		return response;
	}
}
