package net.jalvivia.flightline.ui.internal;

import net.jalvivia.udig.project.ui.internal.tool.display.ActionToolCategory;
import net.jalvivia.udig.project.ui.internal.tool.display.ModalItem;
import net.jalvivia.udig.project.ui.internal.tool.display.ModalToolCategory;
import net.jalvivia.udig.project.ui.internal.tool.display.ToolManager;
import net.jalvivia.udig.project.ui.internal.tool.display.ToolProxy;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;

/**
 * Manages the tools toolbars for the flightline create tool mode.  Only an
 * explicit set of tools (zoom, pan, selection, point creation, refresh, cancel
 * and zoom extent/in/out) plus the history actions are contributed.
 * 
 */
public class FlightlineToolManager extends ToolManager{
    
    /**
     * Explicity contributes the global/universal tools such as zoom, pan and selection;
     * 
     */
    public void contributeActionTools( IToolBarManager toolBarManager, IActionBars bars ){
    	//1)  Explicitly add the zoom/pan tools and selection
    	String[] requiredTools=new String[]{"net.jalvivia.udig.tools.Zoom",
    			"net.jalvivia.udig.tools.Pan", 
    			"net.jalvivia.udig.tool.default.ZoomIn",
    			"net.jalvivia.flightline.ui.editor.createPointTool",
    			"net.jalvivia.udig.tools.selectionTool"};

    	// Toolbar order follows category and item order, not the order of requiredTools.
    	for( String catId : categoryIds ){
    		ModalToolCategory category = findModalCategory(catId);
    		// A category id with no modal category is skipped rather than failing.
    		if (category == null)
    			continue;
    		for( ModalItem item : category ){
    			// Every item in these categories must be a ToolProxy, or this cast throws
    			// ClassCastException.
    			ToolProxy tool = (ToolProxy) item;
    			// A required tool that is not marked for the toolbar is left out.
    			if( tool.isOnToolbar() ){
    				for( String toolId : requiredTools ){
    					if( toolId.equals(item.getId()) ){
    						toolBarManager.add(tool.getAction());
    						break;
    					}
    				}
    			}
    		}
    	}
    }
    
    public void contributeModalTools(IToolBarManager toolBarManager,
            IActionBars bars) {
        // add common actions (backward/forward)
        toolBarManager.add(getBACKWARD_HISTORYAction());
        // History actions are added first, so they always come before the matched tools.
        toolBarManager.add(getFORWARD_HISTORYAction());

        //1)  Explicitly add the refresh/cancel and zoom tools
        String[] requiredTools=new String[]{"net.jalvivia.udig.tools.refresh",
        		"net.jalvivia.udig.tools.cancel", 
        		"net.jalvivia.udig.tool.default.ZoomIn",
        		"net.jalvivia.udig.tools.ZoomExtent",
        		"net.jalvivia.udig.tool.default.ZoomIn",
        		"net.jalvivia.udig.tool.default.ZoomOut"};

        for( String catId : categoryIds ){
        	// This pass searches action categories, whereas the one above searches modal
        	// categories.
        	ActionToolCategory category = findActionCategory(catId);
            if (category == null)
                continue;
            for( ModalItem item : category.items ){
                 ToolProxy tool = (ToolProxy) item;
                 if( tool.isOnToolbar() ){
                     for( String toolId : requiredTools ){
                         if( toolId.equals(item.getId()) ){
                             toolBarManager.add(tool.getAction());
                             // The break stops at the first matching id, so an id listed twice, as
                             // ZoomIn is here, still adds each matching item only once.
                             break;
                         }
                     }
                 }
            }
        }
    }
}
