package com.xk72.util.lexar;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.Lexer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CssSyntaxKit extends DefaultSyntaxKit {
   private static final Logger logger = Logger.getLogger("com.xk72.util.lexar.CssSyntaxKit");

   /**
    * The lexer may be null when loading fails.
    */
   public CssSyntaxKit() {
      super(createLexer());
   }

   // Loads the CSS lexer reflectively by class name; returns null if it cannot be created.
   private static Lexer createLexer() {
      try {
         // Catching Throwable also covers linkage errors and a missing class, so a failed lexer
         // load is logged instead of aborting construction of the kit.
         return (Lexer)Class.forName("com.xk72.util.lexar.dqaG").getDeclaredConstructor().newInstance();
      } catch (Throwable e) {
         logger.log(Level.SEVERE, "加载词法分析器(lexer)失败: " + e, e);
         return null;
      }
   }
}
