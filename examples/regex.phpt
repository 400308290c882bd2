--TEST--
EXPECTREGEX
--FILE--
<?php
echo str_repeat("ab", 3), " ", PHP_VERSION;
?>
--EXPECTREGEX--
(ab)+ [0-9]+\.[0-9]+\.[0-9]+.*
