/*
 * Dialog that collects a macro name and value. Each edit trims the field into variableName or
 * variableValue and re-checks both fields, enabling OK only when the name is non-empty and not
 * among the existing entries and the value is non-empty. The caller passes the current macro list,
 * may prefill through the setters before opening, and reads the result through the getters.
 */
package com.allenex.infusion.gui;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddNewVariableDialog extends TitleAreaDialog {
	
	private Button okButton; 
	private Label variableNameLabel;
	private Label variableValueLabel;
	private Text variableNameField;
	private Text variableValueField;
	private String variableName;
	private String variableValue;
	/**
	 * Holds the same list object the caller passed and is read on every name check; entries are
	 * expected in the form name=value.
	 */
	private final List<String> currentVariables;
	
	
	/**
	 * Both texts start empty, so the fields are blank unless a setter is called before the dialog
	 * area is built.
	 */
	public AddNewVariableDialog(Shell parentShell, List<String> macros) {
		super(parentShell);
		currentVariables=macros;
		variableName= "";
		variableValue="";
	}
	
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Add new variable");
    }
    
    /**
     * Creates and returns the contents of the upper part of this dialog (above
     * the button bar).
     * 
     * @param parent
     *            the parent composite to contain the dialog area
     * @return the dialog area control
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite parentComposite = (Composite) super.createDialogArea(parent);
        
        Composite contents = createComposite(parentComposite);
        
        // Uses the font of the parent passed in, not that of the composite created from it.
        createWidgets(contents, parent.getFont());
        
        return contents;
    }
    
    
	private Composite createComposite(Composite parentComposite) {
		Composite contents;
		contents = new Composite(parentComposite, SWT.NONE);
        FormLayout layout= new FormLayout();
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth =  convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        contents.setLayout(layout);
        contents.setFont(parentComposite.getFont());
		return contents;
	}
    
    
	private void createWidgets(Composite contents, Font font) {
		FormData data;
		String nameLabelText= "Name";  
		String valueLabelText = "Value";
		variableNameLabel = new Label(contents, SWT.LEFT);
		variableNameLabel.setText(nameLabelText);
		data = new FormData();
		variableNameLabel.setLayoutData(data);
		variableNameLabel.setFont(font);
		
		
		variableValueLabel= new Label(contents, SWT.LEFT);
		variableValueLabel.setText(valueLabelText);
		data= new FormData();
		data.top = new FormAttachment(variableNameLabel, convertVerticalDLUsToPixels(10));
		variableValueLabel.setLayoutData(data);
		variableValueLabel.setFont(font);
		
		
		// Picks the label with the longer text: "Name" has 4 characters and "Value" has 5, so 4 >
		// 5 is false and variableValueLabel is chosen. Both fields attach 5 DLUs to its right, so
		// they start in one column.
		Label largerLabel= nameLabelText.length() > valueLabelText.length() ? 
								variableNameLabel : variableValueLabel;
		
		variableNameField= new Text(contents, SWT.SINGLE | SWT.BORDER);
		// The text is set before the modify listener is attached, so filling in a prefilled name
		// does not call variableNameModified while okButton is still null; JFace creates the
		// button bar after the dialog area.
		variableNameField.setText(variableName);
		data = new FormData();
		data.width= convertWidthInCharsToPixels(50);
		data.left = new FormAttachment(largerLabel, convertHorizontalDLUsToPixels(5));
		variableNameField.setLayoutData(data);
		variableNameField.setFont(font);
		
		
		variableNameField.setFocus();
		variableNameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
                variableNameModified();
            }
        });
		
		variableValueField = new Text(contents, SWT.SINGLE | SWT.BORDER);
		variableValueField.setText(variableValue);
		data = new FormData();
		data.width = convertWidthInCharsToPixels(50);
		data.left= new FormAttachment(largerLabel, convertHorizontalDLUsToPixels(5));
		// Uses the same top attachment as the value label, so the value field sits on that label's
		// row, 10 DLUs below the name label.
		data.top= new FormAttachment(variableNameLabel, convertVerticalDLUsToPixels(10));
		variableValueField.setLayoutData(data);
		variableValueField.setFont(font);
		variableValueField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
                variableValueModified();
            }
		});
		
		
	}
	
    
    protected void variableNameModified() {
    	variableName= variableNameField.getText().trim();
    	// The name check runs first, so its duplicate message is refreshed on every name edit.
    	okButton.setEnabled(validateVariableName() && validateVariableValue());
		
	}
    
    protected void variableValueModified() {
    	variableValue= variableValueField.getText().trim();
    	// The value is checked first: when it is empty the name check is skipped, so the message
    	// from the last name check stays on screen.
    	okButton.setEnabled(validateVariableValue() && validateVariableName());
	}
    
    protected void createButtonsForButtonBar(Composite parent) {
    	okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    	// OK starts enabled and is re-evaluated only when a field's text changes.
    	okButton.setEnabled(true);
        createButton(
                parent,
                IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL,
                false);
	}
    
       
    /**
     * Clears the previous duplicate message first; returns false when the name is empty or
     * matches an existing one exactly, with case counting.
     */
    private boolean validateVariableName() {
    	setMessage("");
    	 
    	// entries have the form name=value
    	for(String m: currentVariables){
    		// For "DEBUG=1" the compared name is "DEBUG"; an entry without '=' is compared whole.
    		String name= m.split("=")[0];
    	
	    	if(variableName.compareTo(name)==0){
	    		setMessage("Macro already defined.");
	    		return false;
	    	}
	    }
	    	
		// Reached only when no existing entry's name matched.
		if (variableName.length()>0){
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
		
	}
    
    /**
     * An empty value blocks the OK button: the macro table shows only name=value pairs.
     */
    private boolean validateVariableValue(){
		if (variableValue.length()>0){
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
    	
    }
        
       
    /**
     * Holds the last trimmed field text, or the setter's value if the field was never edited.
     */
    public String getVariableName() {
		return variableName;
	}
    
    public String getVariableValue() {
		return variableValue;
	}
    
    /**
     * The name is trimmed like an edited name; the value setter keeps its text as given, while an
     * edit of the value field trims it.
     */
    public void setVariableName(String variableName) {
		this.variableName = variableName.trim();
	}
    
    public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}    
    
}
