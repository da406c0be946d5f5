/*
 * Static helpers shared by the file command classes, which extend this class and call these
 * methods: parsing a request's fileList into a map keyed by file id, opening a stored file with
 * failures turned into OperationException status codes, and checking a requested byte range
 * against 16-byte alignment and the file size.
 */
package filecommands;

import java.util.HashMap;

import app.controller.OperationException;
import app.controller.StatusCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.FileException;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileNotFoundException;

public class FileCommandUtils {
	
	/**
	 * Returns a map from each entry's fileName to its whole entry object. A missing or empty
	 * array, a repeated file id, or malformed JSON each end as INVALID_PARAMETER, so the result is
	 * never null or empty.
	 */
	static HashMap<FileId, JSONObject> parseFileList(JSONObject commandRequest) throws OperationException {
		HashMap<FileId, JSONObject> map = new HashMap<FileId, JSONObject>();
		try {
			JSONArray fileList = commandRequest.getJSONArray("fileList");
			int len = fileList.length();
			if (len == 0) {
				throw new OperationException(StatusCode.INVALID_PARAMETER, "file list must not be empty");
			}
			for (int i = 0; i < len; i++) {
				JSONObject fileParameters = fileList.getJSONObject(i);
				FileId fileId = FileId.fromJson(fileParameters.getJSONObject("fileName"));
				if (map.containsKey(fileId)) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, "file is only allowed once in file list");
				}
				map.put(fileId, fileParameters);
			}
		} catch (FileException | JSONException e) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());			
		} 
		return map;
	}
	/**
	 * A missing file becomes FILE_NOT_FOUND carrying the id bytes, which callers can catch to
	 * treat absence as allowed. Any other failure becomes GENERAL_ERROR.
	 */
	static SecureFile openFile(FileId fileId, ReaderDriver driver) throws OperationException {
		try {
			try {
				return driver.open(fileId, false);
			} catch (SecureFileNotFoundException e) {
				throw new OperationException(StatusCode.FILE_NOT_FOUND, fileId.toBytes());
			}
		} catch (OperationException e) {
			throw e;
		} catch (Exception e) {
			// other errors
			throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
		}	
	}

	/**
	 * Checks run in order and the first failure is thrown. For example, offset 32, length 48 and
	 * size 64 pass the alignment checks, but 32 + 48 = 80 > 64, so the range check fails. Zero
	 * length is rejected by the minimum of 16.
	 */
	static void checkDataRange(long dataLength, long dataOffset, long fileSize) throws OperationException {
		if (dataOffset < 0) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataOffset out of range");
		} else if (dataLength < 16) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataLength out of range");
		} else if (dataOffset % 16 != 0) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataOffset is not page aligned");
		} else if (dataLength % 16 != 0) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataLength is not page aligned");
		} else if (dataOffset + dataLength > fileSize) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataOffset + dataLength out of file range");
		}
	}
}
