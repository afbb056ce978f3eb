package valraLix;

import javax.swing.JFrame;

//******************************************************************************
/**
 * Placeholder: Stax builds Info with paramLoaderOn false, so no parameter loader is ever made.
 * This class holds only what Info needs to compile.
 */
public class ParamLoader extends JFrame {
} // end ParamLoader
