/*
 * Wraps a file name, an SWT image and a ReferenceController as an Eclipse editor input, so an
 * editor can retrieve each of them through getAdapter. Equality and hash code depend only on the
 * file name, so two inputs for the same file compare equal even with different images or
 * controllers.
 */
package net.jalvivia.flightline.georeferencer.ui.internal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.jalvivia.flightline.georeferencer.ui.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TifEditorInput implements IEditorInput {

	private String filename;
	private Image image;
	private ReferenceController referenceController;
	
	public TifEditorInput( String filename, Image image, ReferenceController referenceController ) {
		this.referenceController = referenceController;
		this.filename = filename;
		this.image = image;
	}
	
	public Image getImage() {
		return image;
	}

	public void setImage( Image image ) {
		this.image = image;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.getMissingImageDescriptor();
	}

	public String getName() {
		return getFilename();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return getFilename();
	}

	public Object getAdapter( Class adapter ) {
		if ( adapter.equals( Image.class )) {
			return image;
		} else if( adapter.equals( ReferenceController.class )) {
			return referenceController;
		} else if( adapter.equals( TifEditorInput.class )){
			return this;
		} else if( adapter.equals( String.class )) {
			// returns the name of the file without path, and without a .tif/.tiff extension
			int startChar = filename.lastIndexOf( File.separatorChar );
			// For "/data/a.tif", lastIndexOf gives 5, so the name starts at 6; with no separator,
			// -1 + 1 gives 0.
			startChar = Math.max( 0, startChar+1 );
			
			if( filename.toLowerCase().endsWith( ".tiff" ) || filename.toLowerCase().endsWith( ".tif" )){
				// The extension test ignores case, and the last dot is in the extension. For
				// "/data/a.TIF", endChar is 7, giving "a".
				int endChar = filename.lastIndexOf( '.' );
				return filename.substring( startChar, endChar );
			} else 	{
				return filename.substring( startChar );
			}
		} else if( adapter.equals( URL.class )) {
			try {
				return new URL( filename );
			} catch (MalformedURLException e) {
				// malformed URL could be due to the filename being in a canonical form
				// instead of a URL form like "/usr/local/data/test.tif"
				try {
					return new URL( "file://"+filename );
				} catch (MalformedURLException e1) {
					String msg = "Unable to form URL from filename ("+filename+")";
					IStatus status = new Status(IStatus.WARNING, "net.jalvivia.flightline.georeferencer.ui", 0, msg, e1);
					Activator.getDefault().getLog().log(status);
				}
			}
		}
		
		// Reached for any adapter type not handled above, and after a logged URL failure.
		return null;
	}

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof TifEditorInput ){
            TifEditorInput other = (TifEditorInput) obj;
            return getFilename().equals( other.getFilename() );
        }
        // Any other type falls back to identity comparison, which cannot match here.
        return super.equals( obj );
    }

    @Override
    public int hashCode() {
        return getFilename().hashCode();
    }
    
	public String getFilename() {
        return filename;
    }

    /**
     * Changing the name changes equals and hashCode results, so avoid it while the input is held
     * in a hash-based collection.
     */
    public void setFilename( String filename ) {
        this.filename = filename;
    }
}
