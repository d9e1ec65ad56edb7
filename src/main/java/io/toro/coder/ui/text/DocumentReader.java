package io.toro.coder.ui.text;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;

/**
 * Reads the document of a workspace file through the shared file buffers, so that it holds what an open editor shows
 * (unsaved changes included). Close it to release the buffer.
 */
public final class DocumentReader implements AutoCloseable
{
	private final IPath path;
	private final IDocument document;

	private DocumentReader(IPath path, IDocument document)
	{
		this.path = path;
		this.document = document;
	}

	/**
	 * Connects to the text file buffer of file
	 *
	 * @throws CoreException if the file can't be read
	 */
	public static DocumentReader read(IFile file) throws CoreException
	{
		ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
		IPath path = file.getFullPath();
		// Each connect keeps the buffer alive until a matching disconnect. Close each reader
		// exactly once.
		manager.connect(path, LocationKind.IFILE, null);
		ITextFileBuffer buffer = manager.getTextFileBuffer(path, LocationKind.IFILE);
		// The document belongs to the buffer. Don't use it after close().
		return new DocumentReader(path, buffer.getDocument());
	}

	/**
	 * @return the document of the file
	 */
	public IDocument getDocument()
	{
		return document;
	}

	/**
	 * Disconnects from the text file buffer
	 */
	@Override
	public void close() throws CoreException
	{
		// Uses the same path and location kind as the connect in read().
		FileBuffers.getTextFileBufferManager().disconnect(path, LocationKind.IFILE, null);
	}
}
