package filecommands;

import java.util.LinkedList;

import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.controller.OperationException;
import app.controller.ResponseBuilder;
import app.controller.StatusCode;

import org.json.JSONArray;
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
 * <b> DeployCommand </b>
 * <br>
 * <br> Implements the LC_DEPLOY_2 command as JSONOBject and returns result as another JSONObject
 * <br> This class contains one method for the public:
 * <li> <code>deploy</code> handling an deploy command
 * 
 * 
 *
 */
public class DeployCommand extends FileCommandUtils {
	
	/**
	 * @param sf The secure file to be serialized as JSONObject
	 */
	private static JSONObject toJson(SecureFile sf) throws OperationException {
		
		// Lists each deployed file with its precondition, so the client receives the value to
		// present on its next change.
		JSONObject result = new JSONObject();
		try {
			FileId fileId = sf.getFileName();
			result.put("fileName",  FileId.toJson(fileId));
			try {
				String testPrecondition;
				testPrecondition = ByteCodec.encode(sf.getPrecondition());
				result.put("precondition", testPrecondition);
			} catch(DecodeException e) {
				throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
			}
		} catch (Exception e) {
			throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * State of the current deploy request
	 */
	private static FileId mainFileName = null;
	private static SecureFile mainFile = null;
	private static LinkedList<SecureFile> subFiles = null;
	private static LinkedList<FileId> fileNames = null;
	
	/**
	 * Public method handling the deploy command. Preconditions of the main file and the subfiles
	 * are checked before the files are written.
	 * 
	 * @param commandRequest
	 * @param readerDriver
	 * @param contextManager
	 * @param connectionContext
	 * @return JSONObject with operation result
	 */
	public static synchronized JSONObject deploy(JSONObject commandRequest, ReaderDriver readerDriver, ContextManager contextManager, ConnectionContext connectionContext) {
		JSONObject response = null;
		JSONArray array = new JSONArray(); 
		try {
			// get file lists
			mainFile = null; // identify storage request for mainFile vs. subFiles
			mainFileName = null;
			DeployCommand.loadFileLists(commandRequest, readerDriver);
			if (subFiles == null) {
				throw new OperationException(StatusCode.GENERAL_ERROR, "subfile list not valid");
			}
			if (fileNames == null) {
				throw new OperationException(StatusCode.GENERAL_ERROR, "filename list not valid");
			}
			// The tickets cover every name in the request, including the main file when it is
			// listed.
			connectionContext.setTickets(fileNames);
			connectionContext.setKeyType(LcTypes.KeyType.eLC_KeyType_RW);
			if (!contextManager.waitForContext(connectionContext, 0)) {
				throw new OperationException(StatusCode.GENERAL_ERROR, "File not accessible");
			}

			// True when the main file is in the request, whether or not it is already stored;
			// commitDeploy then writes it before the subfiles.
			boolean mainFileExist = false; // if deploy writes the main file
			// When the main file is not in the request, it must already be stored and own itself;
			// otherwise the request fails with FILE_NOT_FOUND or INVALID_MAIN_OR_SUBFILE_USAGE.
			if (mainFile == null) {
				// main file is not part of the request: it must exist and be owner
				if (mainFileName == null) {
					throw new OperationException(StatusCode.GENERAL_ERROR, "mainfilename not valid");
				}
				SecureFile existingFile = FileCommandUtils.openFile(mainFileName, readerDriver);
				if (!existingFile.isOwnerMatches()) {
					throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName().toBytes());
				}
			} else {
				// main file is part of the request: if it already exists, precondition is tested
				SecureFile existingFile = null;
				try {
					existingFile = FileCommandUtils.openFile(mainFileName, readerDriver);
					if (!existingFile.isOwnerMatches()) {
						throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName().toBytes());
					}
				} catch(OperationException e) {
					// not existing file is good
					if (e.getCode() != StatusCode.FILE_NOT_FOUND) {
						throw e;
					}
				} catch(Exception e) {
					throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
				}
				DeployCommand.checkPrecondition(mainFile, existingFile, readerDriver);
				mainFileExist = true;
			}

			// check precondition on sub files
			for(SecureFile subFile : subFiles) {
				SecureFile existingFile = null;
				try {
					existingFile = FileCommandUtils.openFile(subFile.getFileName(), readerDriver);
					// A stored subfile must not own itself and must belong to this main file.
					if (existingFile.isOwnerMatches()) {
						throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName().toBytes());
					}
					if (!mainFileName.equals(existingFile.getOwner())) {
						throw new OperationException(StatusCode.INVALID_MAIN_OR_SUBFILE_USAGE, existingFile.getFileName().toBytes());
					}
				} catch(OperationException e) {
					// not existing file is good
					if (e.getCode() != StatusCode.FILE_NOT_FOUND) {
						throw e;
					}
				} catch(Exception e) {
					throw new OperationException(StatusCode.GENERAL_ERROR, e.getLocalizedMessage());
				}
			
				checkPrecondition(subFile, existingFile, readerDriver);
			}

			// execute deploy loop
			while (true) {
				try {
					DeployCommand.commitDeploy(mainFileExist, mainFileName, mainFile, subFiles, readerDriver, contextManager);
				} catch(SecureFileDataException e) {
					// repeat deploy on data error
					try { Thread.sleep(5000); } catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						throw new OperationException(StatusCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
					}
					continue;
				}
				break;

			}

			readerDriver.commit();
			response = ResponseBuilder.buildSuccess("LC_DEPLOY_2");
			// The response lists the main file first, then the subfiles in request order.
			if (mainFile != null) {
				array.put(DeployCommand.toJson(mainFile));
			}
			for(SecureFile subFile : subFiles) {
				array.put(DeployCommand.toJson(subFile));
			}
			response.put("fileList", array);
		} catch(Exception e) {
			response = ResponseBuilder.buildError("LC_DEPLOY_2", e);
		}
		return response;
	}

	/**
	 * The physical size must be a multiple of 16, so 48 passes and 50 fails. With a precondition,
	 * the file must already be stored and its stored precondition must verify against the new one.
	 */
	private static void checkPrecondition(SecureFile secureFile, SecureFile existingFile, ReaderDriver readerDriver) throws OperationException {
		if (secureFile.getPhysicalSize() % 16 != 0) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, "dataLength is not page aligned");
		}
		if (secureFile.isPreconditionPresent()) {
			byte[] preconditionNext = secureFile.getPrecondition();
			if (existingFile == null) {
				throw new OperationException(StatusCode.FILE_NOT_FOUND, "file not deployed, precondition can not be checked");
			}
			if (!readerDriver.verifyPrecondition(existingFile.getPrecondition(), preconditionNext)) {
				throw new OperationException(StatusCode.FILE_WRONG_PRECONDITION, existingFile.getPrecondition());
			}				
		}
	}

	/**
	 * The entry named mainFileName becomes mainFile and all other entries become subFiles.
	 * fileNames holds every name in request order, the main name included. An empty list is
	 * rejected.
	 */
	private static void loadFileLists(JSONObject commandRequest, ReaderDriver readerDriver) throws OperationException {
		try {
			mainFileName = FileId.fromJson(commandRequest.getJSONObject("mainFileName"));
			JSONArray fileList = commandRequest.getJSONArray("fileList");
			int len = fileList.length();
			if (len == 0) {
				throw new OperationException(StatusCode.INVALID_PARAMETER, "subfile list must not be empty");
			}
			LinkedList<SecureFile> fileData = new LinkedList<SecureFile>();
			LinkedList<FileId> fileNames = new LinkedList<FileId>();
			for (int i = 0; i < len; i++) {
				JSONObject fileParameters = fileList.getJSONObject(i);
				try {
					SecureFile secureFile;
					secureFile = readerDriver.openFromJson(fileParameters, mainFileName);
					// Duplicates are searched only among subfiles; a second main-file entry is
					// caught separately as GENERAL_ERROR.
					if (fileData.contains(secureFile)) {
						throw new OperationException(StatusCode.INVALID_PARAMETER, "subfile is only allowed once in file list");
					}
					FileId fileId = secureFile.getFileName();
					if (secureFile.getFileName().equals(mainFileName)) {
						if (DeployCommand.mainFile != null) {
							throw new OperationException(StatusCode.GENERAL_ERROR, "mainfile object not valid");
						}
						DeployCommand.mainFile = secureFile;
					} else {
						fileData.add(secureFile);
					}
					fileNames.add(fileId);
				} catch (SecureFileException e1) {
					throw new OperationException(StatusCode.INVALID_PARAMETER, e1.getLocalizedMessage());
				}
			}
			// Assigned only after every entry has parsed.
			DeployCommand.subFiles = fileData;
			DeployCommand.fileNames = fileNames;
		} catch (FileException | JSONException e) {
			throw new OperationException(StatusCode.INVALID_PARAMETER, e.getLocalizedMessage());			
		}	

	}
	
	/**
	 * Stores a set of secure files in the file system as a transaction and rolls back if
	 * any exception occurs.
	 * 
	 * @param deployMainFirst Whether the main file is written
	 * @param mainFileName FileId of the mainFile
	 * @param mainFile SecureFile of the main file
	 * @param subFiles List of secure files
	 * @param readerDriver Secure storage driver
	 * @param contextManager Context manager
	 * 
	 * @throws SecureFileDataException
	 * @throws OperationException
	 */
	private static void commitDeploy(boolean deployMainFirst, FileId mainFileName, SecureFile mainFile, LinkedList<SecureFile> subFiles, ReaderDriver readerDriver, ContextManager contextManager) throws SecureFileDataException, OperationException {
		// Write order is main file first, then the subfiles. Each step is preceded by a
		// concurrency check whose failure rolls back the transaction.
		try {
			// block access
			contextManager.ensureNoConcurrentAccess();
			contextManager.setAccessBlocked(true);

			// start transaction
			readerDriver.begin();
			// store mainfile first
			if (deployMainFirst) {
				contextManager.ensureNoConcurrentAccess();
				readerDriver.writeFile(mainFile);
			}
			for(SecureFile subFile : subFiles) {
				contextManager.ensureNoConcurrentAccess();
				readerDriver.writeFile(subFile);
			}

			// update info for main file
			contextManager.markReady(mainFileName);
			// update info for subfiles
			for(SecureFile subFile : subFiles) {
				contextManager.markReady(subFile.getFileName());
				contextManager.ensureNoConcurrentAccess();
			}
			contextManager.ensureNoConcurrentAccess();
			// end of transaction
			readerDriver.endTransaction();
			contextManager.setAccessBlocked(false);	
		} catch(Exception e) {
			// rollback
			try { 
				readerDriver.rollback();
			} catch (SecureFileException ie) {
			}
			contextManager.setAccessBlocked(false);	
			// A data error is rethrown as SecureFileDataException so deploy() retries. Every other
			// exception, whatever its status, becomes FILE_SAVE_ERROR.
			if (e instanceof SecureFileDataException) {
				throw new SecureFileDataException(e);
			} else {
				throw new OperationException(StatusCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
			}
		}

	}
}
