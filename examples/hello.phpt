--TEST--
Hello world
--FILE--
<?php
echo "Hello, world!\n";
echo 1 + 2;
?>
--EXPECT--
Hello, world!
3
