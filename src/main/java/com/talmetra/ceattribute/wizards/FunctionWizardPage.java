/*
 * Provides the follow-up page where the user writes attribute functions. The code is written to a
 * temporary function file shown in a viewer, and the page listens both to text edits and to
 * compiler results for that file. Each edit clears the attribute flag and marks the page
 * incomplete; a later compile sets the flag again if the Default style declares at least one local
 * attribute. createAttribute reads the file's final text into a FunctionAttribute and deletes the
 * file, and dispose deletes it as well.
 */
package com.talmetra.ceattribute.wizards;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Style;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.FunctionAttribute;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.ceui.editors.FunctionViewer;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.ICGACompilerListener;

import org.corebounce.io.XFile;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.FileEditorInput;

public class FunctionWizardPage extends LayerWizardPage implements ICGACompilerListener, ITextListener
{
    
    private FunctionViewer viewer;
    private boolean hasAtLeastOneAttribute = false;
    private XFile file;
    private final String initialFunctionCode;

    public FunctionWizardPage(Wizard wizard, String name, String initialFunctionCode) {
        super(wizard, "function", name, ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.FUNCTION));
        // Code ending in .ceattr is treated as a path and replaced by the content of the matching
        // CE library rule file; that lookup returns null when no such file exists.
        this.initialFunctionCode = initialFunctionCode.endsWith(".ceattr") ? 
                getFunctionCode(initialFunctionCode) : initialFunctionCode;
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        Composite functionComposite = new Composite(parent, SWT.NONE);
        functionComposite.setLayout(new FillLayout());

        try {
            // A fresh UUID names a new temporary file each time the control is created.
            file = CEAttribute.createFunctionFile(UUIDGen.newUUID(), initialFunctionCode);

            viewer = new FunctionViewer(functionComposite, null, new FileEditorInput((IFile)XFile.getIResource(file)));
            viewer.getSourceViewer().addTextListener(this);

            CGAGlobalBuildState.getDefault().addCompilerListener(file, this);
            dialogChanged();
            
        } catch (Exception e)
        {
            // Any failure while setting up the file or viewer shows the exception message as a
            // label in place of the editor.
            new Label(functionComposite, SWT.NONE).setText(I18N.ERROR_ex_getMessage.value(e.getMessage()));
        }

        setControl(functionComposite);
    }
    
    @Override
    public void dispose()
    {
      
        if (viewer != null)
        {
            viewer.dispose();
            viewer = null;
        }
        CGAGlobalBuildState.getDefault().removeCompilerListener(this);
        if (file != null)
            file.delete();
        super.dispose();
    }

    @Override
    public void compiled(XFile cachedFile, String errorMessage, CGAFunctionEnvironment env)
    {
        // check whether there is at least one definition defined as attribute
        for (Definition d : env.getStyle("Default").getDeclaredDefinitions(Style.ATTRIBUTES | Style.CONSTANTS, Style.LOCAL))
            if (d.isAttribute())
                hasAtLeastOneAttribute = true;

        dialogChanged();
    }

    private void dialogChanged()
    {
        // A null message marks the page as valid; otherwise the page reports the missing-attribute
        // error.
        final String msg = hasAtLeastOneAttribute ? null : I18N.AT_LEAST_ONE_ATTRIBUTE_MUST_BE_DEFINED.value();
                
        WizardUtilities.updateStatus(this, msg);
    }

    @Override
    public void textChanged(TextEvent event)
    {
        hasAtLeastOneAttribute = false;
        dialogChanged();
    }

    @Override
    public FunctionAttribute createAttribute(CEFunctionAttributeLayer attrLayer)
    {
        // Reads the text before deleting the file; a failed delete is silently ignored.
        final String functionCode = getFunctionCode(file);

        try {
            file.delete();
        } catch (Throwable th){}

        return new FunctionAttribute(attrLayer, functionCode);
    }

    
    public static String getFunctionCode(XFile file)
    {
        // Any read failure leaves the empty string as the result.
        String functionCode = "";
        try
        {
            functionCode = file.readFullyString();
        } catch (Throwable e) {
            // return empty string
        }
        
        return functionCode;
    }
    
    public static String getFunctionCode(String filePath)
    {
        final XFile ceLibRuleFile = CELibProjectNature.getCELibRuleFile(filePath);
        if (ceLibRuleFile != null && ceLibRuleFile.isFile())
        {
            return getFunctionCode(ceLibRuleFile);
        }
        return null;
        
    }
    
}
