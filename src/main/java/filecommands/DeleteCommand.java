package filecommands;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.controller.OperationException;
import app.controller.ResponseBuilder;
import app.controller.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.model.FileException;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileDataException;
import securefile.SecureFileException;

import push.bridge.ByteCodec;
import codec.DecodeException;
import app.bridge.LcTypes;

/**
 * <b> DeleteCommand </b>
 * <br>
 * <br> Implements the LC_DELETE_2 command as JSONOBject and returns result as another JSONObject
 * <br> This class contains one method for the public:
 * <li> <code>delete</code> handling an delete command
 * 
 *
 */
public class DeleteCommand extends FileCommandUtils {
	
	/**
	 * Public method handling the delete command. Access to the files of the list is blocked
	 * while they are deleted. If the files cannot be accessed, an error is returned.
	 * 
	 * @param commandRequest
	 * @param readerDriver
	 * @param contextManager
	 * @param connectionContext
	 * @return JSONObject with operation result
	 */
	public static JSONObject delete(JSONObject commandRequest, ReaderDriver readerDriver, ContextManager contextManager, ConnectionContext connectionContext) {
		JSONObject response = null;
		try {

			// collect parameter object
			try {
				FileId mainFileName = FileId.fromJson(commandRequest.getJSONObject("mainFileName"));
				HashMap<FileId, JSONObject> fileList = FileCommandUtils.parseFileList(commandRequest);
				if (fileList == null) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, "no file list");
				}
				if (fileList.size() < 1) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, "empty fileList");
				}
				// Every listed file is claimed as a ticket with the RW key type before any file is
				// opened. If waitForContext returns false, nothing has been touched yet.
				connectionContext.setTickets(new LinkedList<FileId>(fileList.keySet()));
				connectionContext.setKeyType(LcTypes.KeyType.eLC_KeyType_RW);
				if (!contextManager.waitForContext(connectionContext, 0)) {
					throw new OperationException(StatusCode.GENERAL_ERROR, "File not accessible");
				}

				// main file must exist in any case and must be owner
				SecureFile existingFile;
				existingFile = FileCommandUtils.openFile(mainFileName, readerDriver);
				if (!existingFile.isOwnerMatches()) {
					// The error carries the main file's id bytes.
					throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName().toBytes());
				}

				// execute delete loop
				while (true) {
					try {
						DeleteCommand.deleteFiles(mainFileName, fileList, readerDriver, contextManager);
					} catch(SecureFileDataException e) {
						// repeat delete on data error
						try { Thread.sleep(5000); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); throw e; }
						continue;
					}
					break;
				}
				// Commit runs only after deleteFiles returns normally; any other exception skips
				// it.
				readerDriver.commit();
				response = ResponseBuilder.buildSuccess("LC_DELETE_2");
			} catch(JSONException e) {
				throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
			}
		} catch(Exception e) {
			// Every failure, including OperationException, becomes an error response, so this
			// method never throws.
			response = ResponseBuilder.buildError("LC_DELETE_2", e);
		}
		return response;
	}
	
	/**
	 * Deletes a set of secure files on the file system, if their owner is the main file.
	 * The deletion runs in a transaction that is rolled back on error.
	 * 
	 * @param mainFileId FileId of main file
	 * @param fileList List of files to be deleted as JSONObject
	 * @param readerDriver Secure storage driver
	 * @param contextManager Context manager
	 * 
	 * @throws SecureFileException Error on the file system
	 * @throws OperationException File specific error during deletion
	 */
	private static void deleteFiles(FileId mainFileId, HashMap<FileId, JSONObject> fileList, ReaderDriver readerDriver, ContextManager contextManager) throws SecureFileException, OperationException {

		try {
			// Access stays blocked for the whole transaction and is reset to false on both the
			// success and the rollback path.
			contextManager.setAccessBlocked(true);
			readerDriver.begin();
			for(Map.Entry<FileId, JSONObject> fileParameters : fileList.entrySet()) {
				FileId fileId = fileParameters.getKey(); 
				JSONObject fileData = fileParameters.getValue();
				// Checked before each file, so concurrent access aborts the loop and triggers the
				// rollback below.
				contextManager.ensureNoConcurrentAccess();
				// get precondition
				byte[] precondition = null;
				// The precondition is optional; without it deleteFile skips verification. A decode
				// failure gives INVALID_PARAMETER, and any other failure, such as a non-string
				// value, gives GENERAL_ERROR.
				if(fileData.has("precondition")) {
					try {
						String preconditionEncoded = fileData.getString("precondition");
						if (preconditionEncoded == null) {
							throw new OperationException(StatusCode.GENERAL_ERROR, "invalid precondition object");
						}
						precondition = ByteCodec.decode(preconditionEncoded);
					} catch (DecodeException e) {
						throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());
					} catch (Exception e) {
						throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
					}
				}
				deleteFile(fileId, mainFileId, readerDriver, precondition);
				// Connection info is dropped only for the main file, after its deletion succeeded
				// in this transaction.
				if (fileId.equals(mainFileId)) {
					contextManager.removeConnectionInfo(fileId);
				}
			}
			readerDriver.flush();
			readerDriver.endTransaction();						
			contextManager.setAccessBlocked(false);
		} catch (Exception e) {
			// rollback
			try { 
				// A failing rollback is ignored so that the original exception is the one
				// reported.
				readerDriver.rollback();
			} catch (SecureFileException ie) {
			}
			contextManager.setAccessBlocked(false);	
			// SecureFileDataException passes through unchanged so delete() retries.
			// OperationException keeps its status, and everything else becomes GENERAL_ERROR.
			if (e instanceof SecureFileDataException) {
				throw e;
			} else if (e instanceof OperationException) {
				throw e;
			} else { // all other exceptions
				throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
			}
		}

	}
	


	/**
	 * Deletes a secure file on the file system, if its owner is the given main file.
	 * 
	 * @param fileId FileId of file to be deleted
	 * @param mainFileId FileId of main file
	 * @param readerDriver Secure storage driver
	 * @param precondition Precondition
	 * 
	 * @throws OperationException 
	 */
	private static void deleteFile(FileId fileId, FileId mainFileId, ReaderDriver readerDriver, byte[] precondition) throws OperationException {

		try {	
			// The main file passes the owner check below only if its stored owner is itself.
			SecureFile fileData = FileCommandUtils.openFile(fileId, readerDriver);
			// if fileData is not owned by mainFile -> error
			if (!fileData.getOwner().equals(mainFileId)) {
				throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, fileData.getFileName().toBytes());
			}
			// precondition verification
			if (precondition != null && !readerDriver.verifyPrecondition(fileData.getPrecondition(), precondition)) {
				throw new OperationException(StatusCode.FILE_WRONG_PRECONDITION, fileData.getPrecondition());
			}
			readerDriver.deleteFile(fileId);
		} catch (SecureFileException e) {
			// A SecureFileException is reported as FILE_NOT_FOUND with the id bytes. If the id
			// cannot be encoded, GENERAL_ERROR is reported instead.
			try {
				throw new OperationException(StatusCode.FILE_NOT_FOUND, fileId.toBytes());
			} catch (FileException e1) {
				throw new OperationException(StatusCode.GENERAL_ERROR, e1.getLocalizedMessage());
			}
		} catch (OperationException e) {
			throw e;
		} catch (Exception e) {
			throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());			
		}

	}
}
