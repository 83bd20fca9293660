/*
 * A wizard page where the user edits macro definitions as name=value strings in a two-column
 * table. Add opens AddNewVariableDialog and Remove deletes the selected rows. The macros list
 * holds the page's content and is created in createControl. update() reloads it from the
 * configuration page, and getMacros hands out the live list, or a new empty one before the
 * controls exist.
 */
package com.allenex.infusion.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A page where the user can define macro symbols as name=value pairs.
 * Accepts multiple selections.
 * 
 * 
 */
public class MacroPage extends WizardPage {

	private Composite container;

	private TableViewer macroTable;

	private Button addButton;
    private Button removeButton;
    
    /**
     * Null until createControl runs, and update(List) depends on it existing. It may also hold
     * entries that have no table row.
     */
    private List<String> macros;
    final  private SelectConfigurationPage selectConfigurationPage;
    
	public MacroPage(SelectConfigurationPage selectConfigurationPage) {
		super("Macro symbols");
		setTitle("Macro symbols");
		setDescription("Add the macro symbols C/C++ project (part of the .nfs configuration or .ifs solution file)");
		this.selectConfigurationPage = selectConfigurationPage;
	}

	
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setBounds(10,10,400 ,355);
		macroTable = new TableViewer(container);
		macroTable.getTable().setBounds(10, 10, 400, 255);
		
		TableViewerColumn name = new TableViewerColumn (macroTable, SWT.NONE);
		name.getColumn().setText("Name");
		name.getColumn().setWidth(300);
		
		TableViewerColumn value = new TableViewerColumn (macroTable, SWT.NONE);
		value.getColumn().setText("Value");
		value.getColumn().setWidth(300);
		
		macroTable.setLabelProvider(new ITableLabelProvider() {

			public void addListener(ILabelProviderListener listener) {
				
			}

			public void dispose() {
				
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
				
			}

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				if (element instanceof String) {
					// Example: "A=1" yields "A" for column 0 and "1" for every other column; in
					// "A=1=2" only "1" is shown as the value.
					String name = ((String)element).split("=")[0];
					String value = ((String)element).split("=")[1];
					if (columnIndex ==0) {
						return name;
					} else  {
						return value;						
					}
				}
				return null;
			}

		});
       
		addButton = new Button(container, SWT.NONE);
		addButton.setText("Add...");
		macros = new ArrayList<String>();
		final Shell shell = parent.getShell();
		addButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {		
				// The dialog receives the live macros list rather than a copy.
				AddNewVariableDialog dialog = new AddNewVariableDialog(shell,macros);
				// Cancelling leaves both the table and the list untouched.
				if (dialog.open() == Window.CANCEL) return;			
				String newVariableName = dialog.getVariableName();
				String variableValue = dialog.getVariableValue();
				String macro = new String();
				// Stored as the name, an equals sign and the value, the same form the label
				// provider splits and update filters on.
				macro = newVariableName + "=" + variableValue;
				macroTable.add(macro);
				macros.add(macro);
			}
		});
		
		macroTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if ( event.getSelection().isEmpty() ) {
                    removeButton.setEnabled(false);
                } else {
                    removeButton.setEnabled(true);
                }
			}
			
		});
		
		addButton.setBounds(420, 160, 94, 30);
		
		removeButton = new Button(container, SWT.NONE);
		removeButton.setEnabled(false);
		removeButton.setText("Remove");
		removeButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				Object[] selectedElements = ((IStructuredSelection)macroTable.getSelection()).toArray();
				for (Object anElement : selectedElements) {
					macroTable.remove(anElement);
					// List.remove(Object) drops only the first equal string for each selected row.
					macros.remove(anElement);
				}
			}
			
		});
		removeButton.setBounds(420, 200, 94, 30);
		setControl(container);
	}

	public void update()
	{ 
		List <String> macroStringList ;
		
		// Reached through IncludeFoldersPage.update, so the macro defaults are refreshed whenever
		// the include defaults are.
		macroStringList = selectConfigurationPage.getMacros();
		
		update(macroStringList);
		
		
	}
	
	
	public void update(List<String>macroList) {
		macroTable.getTable().removeAll();
		// The list is cleared and refilled in place, so anyone already holding it from getMacros
		// sees the new content.
		macros.clear();
 
		macros.addAll(macroList);
 
		// only macros of the form name=value are shown in the table
		for ( String string : macroList) {
			// Example: "DEBUG=1" splits into 2 parts and gets a row. "DEBUG", "A=" (trailing empty
			// part dropped) and "A=1=2" stay in macros but get no row.
			String [] split = string.split("=");
			if (split.length==2) {
				macroTable.add(string);
			}
		}					
	}

    public boolean isPageComplete()
    {
        return super.isPageComplete();
    }
	
	public List<String> getMacros() {
        // The list is null only before createControl; callers then get a new empty list that is
        // not kept.
        if (macros == null)
        {
            return new ArrayList<String>();
        }
        return macros;
    }


	
	public IWizardPage getNextPage() {
		
		return super.getNextPage();
	}
}
